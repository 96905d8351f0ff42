/*
 * Fills a POI workbook with one sheet built from a view model and sets the download headers.
 * create writes a bold title in row 0, then one row per list in the model's cells, turning each
 * element map into a TableCellItem styled by createCellStyle. It tracks the widest row to size the
 * title merge, then names the attachment after the title. Writing the workbook bytes is left to
 * the caller.
 */
package com.galmelix.bidm.excel;

import com.galmelix.bidm.entity.TableCellItem;
import com.galmelix.bidm.enumeration.HAlignment;
import com.galmelix.bidm.enumeration.VAlignment;
import com.galmelix.bidm.utils.TypeConvertor;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * excel 生成器
 */
public class ExcelUtils {
    /**
     * 创建文件，返回流式响应
     */
    public static void create(Map<String, Object> model, Workbook workbook, HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        // 初始化title
        String title = (String) model.get("title");
        // The model must carry a "title" string and a "cells" list. The title names the sheet, with
        // the characters a sheet name can't hold replaced, and fills row 0.
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(title));
        Row titleRow = sheet.createRow(0);
        Cell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(title);
        CellStyle titleStyle = workbook.createCellStyle();
        titleStyle.setAlignment(HorizontalAlignment.CENTER);
        titleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        Font titleFont = workbook.createFont();
        titleFont.setBold(true);
        titleFont.setFontName("Microsoft Yahei");
        titleFont.setFontHeightInPoints((short)18);
        titleStyle.setFont(titleFont);
        titleCell.setCellStyle(titleStyle);

        // 初始化表格
        List<?> cells = (List<?>) model.get("cells");
        // Data rows start at 1 because row 0 holds the title; maxColCount starting at 1 makes the
        // title span at least columns 0 and 1.
        int rowCount = 1;
        int maxColCount = 1;
        // Elements that are not lists are skipped without using up a row number; each inner
        // element must be a HashMap or the cast throws.
        for(Object obj: cells) {
            if(obj instanceof List<?>) {
                // 创建当前行
                Row row = sheet.createRow(rowCount++);
                int cellCount = 0;
                for(Object itemTmp: (List<?>)obj) {
                    // 将 map 转换为单元格对象
                    TableCellItem item = (TableCellItem) TypeConvertor.map2Obj((HashMap)itemTmp, TableCellItem.class);
                    // 创建当前行要处理的cell
                    Cell cell = row.createCell(cellCount++);
                    cell.setCellValue(item.getValue());
                    cell.setCellStyle(createCellStyle(workbook, item));
                }
                // 记录最大列数 以此来合并title单元格
                if(--cellCount > maxColCount) {
                    maxColCount = cellCount;
                }
            }
        }

        // 合并单元格
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, maxColCount));

        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/xml; charset=utf-8");
        // Appending the current epoch milliseconds gives repeated exports of one title different
        // file names.
        String uid = title + "_" + System.currentTimeMillis();
        String userAgent = request.getHeader("User-Agent");
        String docName = "";
        // 文件名乱码问题
        // ie chrome 文件名编码方式不同
        if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"))) {
            docName = new String( uid.getBytes());
            docName = URLEncoder.encode(docName,"UTF-8").replaceAll("\\+","%20");
            response.setHeader("Content-Disposition", "attachment; filename=" +
                    docName + ".xlsx;");
        } else {
            // Other browsers get the UTF-8 bytes re-read as ISO-8859-1, so each byte passes
            // through the header unchanged inside a quoted filename.
            docName = new String(uid.getBytes("UTF-8"),"ISO-8859-1");
            response.setHeader("Content-Disposition", "attachment; filename=\""
                    + docName + ".xlsx\"");
        }
    }

    /**
     * Makes a new style for each cell. CENTER and RIGHT map directly and anything else gives LEFT;
     * TOP and BOTTOM map directly and anything else gives CENTER. Both alignment fields must be
     * non-null because equals is called on them.
     */
    private static CellStyle createCellStyle(Workbook workbook, TableCellItem item) {
        CellStyle style = workbook.createCellStyle();
        // 设置字体相关
        Font font = workbook.createFont();
        font.setBold(item.isBold());
        font.setItalic(item.isItalics());
        style.setFont(font);
        // 设置位置相关
        if(item.getAlign().equals(HAlignment.CENTER)) {
            style.setAlignment(HorizontalAlignment.CENTER);
        } else if(item.getAlign().equals(HAlignment.RIGHT)) {
            style.setAlignment(HorizontalAlignment.RIGHT);
        } else {
            style.setAlignment(HorizontalAlignment.LEFT);
        }
        if(item.getvAlign().equals(VAlignment.TOP)) {
            style.setVerticalAlignment(VerticalAlignment.TOP);
        } else if(item.getvAlign().equals(VAlignment.BOTTOM)) {
            style.setVerticalAlignment(VerticalAlignment.BOTTOM);
        } else {
            style.setVerticalAlignment(VerticalAlignment.CENTER);
        }
        return style;
    }
}
