/*
 * Three horizontal alignment choices that ExcelUtils turns into POI cell styles.
 */
package com.galmelix.bidm.enumeration;

/**
 * 文本水平对齐
 */
public enum HAlignment {
    LEFT, CENTER, RIGHT
}
