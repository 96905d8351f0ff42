/*
 * A mutable bean for one table cell: its text, bold and italic flags and both alignments; unset
 * flags read false and unset alignments null.
 */
package com.galmelix.bidm.entity;

import com.galmelix.bidm.enumeration.HAlignment;
import com.galmelix.bidm.enumeration.VAlignment;

/**
 * 表格单元格
 */
public class TableCellItem {
    private String value;
    private boolean bold;
    private boolean italics;
    private HAlignment align;
    private VAlignment vAlign;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalics() {
        return italics;
    }

    public void setItalics(boolean italics) {
        this.italics = italics;
    }

    public HAlignment getAlign() {
        return align;
    }

    public void setAlign(HAlignment align) {
        this.align = align;
    }

    /**
     * With the lowercase v, Jackson names this property vAlign, matching that key in a map;
     * getVAlign would be read as valign.
     */
    public VAlignment getvAlign() {
        return vAlign;
    }

    public void setvAlign(VAlignment vAlign) {
        this.vAlign = vAlign;
    }
}
