/*
 * Three vertical alignment choices that ExcelUtils turns into POI cell styles.
 */
package com.galmelix.bidm.enumeration;

/**
 * 文本垂直对齐
 */
public enum VAlignment {
    TOP, CENTER, BOTTOM
}
