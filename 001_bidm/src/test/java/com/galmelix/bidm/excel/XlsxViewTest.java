/*
 * Renders one JSON model through the XlsxView bean into a mock response and reads the bytes back
 * as a workbook, checking the download header, the sheet name, the merged title row and each
 * cell's text, font and alignment. A second render checks the header form sent to a Trident user
 * agent.
 */
package com.galmelix.bidm.excel;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class XlsxViewTest {
    /**
     * Rows are lists of cell maps under cells; the middle entry is a string, not a row, and the
     * assertions expect it to leave no sheet row, so the two real rows land at rows 1 and 2 under
     * the title.
     */
    private static final String MODEL = "{\"title\": \"Sales 2026/12\", \"cells\": ["
            + "[{\"value\": \"Name\", \"bold\": true, \"align\": \"CENTER\", \"vAlign\": \"TOP\"},"
            + " {\"value\": \"Qty\", \"italics\": true, \"align\": \"RIGHT\", \"vAlign\": \"BOTTOM\"}],"
            + " \"not a row\","
            + " [{\"value\": \"Ann\", \"align\": \"LEFT\", \"vAlign\": \"CENTER\"}]]}";

    @Autowired
    private XlsxView view;

    /**
     * Each call parses MODEL afresh and renders into a new response, so the two renders share no
     * state.
     */
    private MockHttpServletResponse render(String userAgent) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/export");
        request.addHeader("User-Agent", userAgent);
        MockHttpServletResponse response = new MockHttpServletResponse();
        view.render(new ObjectMapper().readValue(MODEL, Map.class), request, response);
        return response;
    }

    /**
     * A cell style keeps only a font index, so the font is fetched from the workbook to read bold
     * and italic.
     */
    private void assertCell(Workbook workbook, Cell cell, String value, boolean bold, boolean italic,
            HorizontalAlignment align, VerticalAlignment vAlign) {
        assertThat(cell.getStringCellValue()).isEqualTo(value);
        assertThat(workbook.getFontAt(cell.getCellStyle().getFontIndex()).getBold()).isEqualTo(bold);
        assertThat(workbook.getFontAt(cell.getCellStyle().getFontIndex()).getItalic()).isEqualTo(italic);
        assertThat(cell.getCellStyle().getAlignment()).isEqualTo(align);
        assertThat(cell.getCellStyle().getVerticalAlignment()).isEqualTo(vAlign);
    }

    @Test
    void rendersModelToXlsxDownload() throws Exception {
        MockHttpServletResponse response = render("Mozilla/5.0 Chrome/120.0");
        // Between the title and .xlsx come an underscore and a part left unchecked; the quoted
        // name keeps the slash.
        assertThat(response.getHeader("Content-Disposition")).startsWith("attachment; filename=\"Sales 2026/12_")
                .endsWith(".xlsx\"");

        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // a sheet name can't hold "/"
            Sheet sheet = workbook.getSheet("Sales 2026 12");
            assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("Sales 2026/12");
            // The title row spans A1:B1, two columns, which is the most cells any model row holds.
            assertThat(sheet.getMergedRegion(0).formatAsString()).isEqualTo("A1:B1");
            // Last index 2 means three rows: the title, the header row and the row after the
            // skipped string.
            assertThat(sheet.getLastRowNum()).isEqualTo(2);
            assertCell(workbook, sheet.getRow(1).getCell(0), "Name", true, false, HorizontalAlignment.CENTER, VerticalAlignment.TOP);
            assertCell(workbook, sheet.getRow(1).getCell(1), "Qty", false, true, HorizontalAlignment.RIGHT, VerticalAlignment.BOTTOM);
            assertCell(workbook, sheet.getRow(2).getCell(0), "Ann", false, false, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
        }

        // IE gets the URL-encoded name
        assertThat(render("Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0)").getHeader("Content-Disposition"))
                .startsWith("attachment; filename=Sales%202026%2F12_").endsWith(".xlsx;");
    }
}
