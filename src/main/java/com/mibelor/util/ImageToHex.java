package com.mibelor.util;

/**
 * Image conversion for the printer; only its type is used.
 */
public class ImageToHex {
}
