/*
 * Spring view that builds an xlsx download by passing the model, workbook and request to
 * ExcelUtils.create.
 */
package com.galmelix.bidm.excel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.view.document.AbstractXlsxView;

/**
 * xlsx 输出格式类
 */
@Component
public class XlsxView extends AbstractXlsxView {
    @Override
    protected void buildExcelDocument(Map<String, Object> model, Workbook workbook,  HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // AbstractXlsxView supplies the new workbook and writes it to the response after this
        // method returns.
        ExcelUtils.create(model, workbook, request, response);
    }
}
