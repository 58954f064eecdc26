/*
 * Writes small PDFs with PDFBox for the tests. Each string argument becomes one page, and each
 * newline-separated part of it becomes its own text line in 12-point Helvetica, so tests can rely
 * on known page numbers and line breaks.
 */
package com.dorlatra.fastsearchinpdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.File;
import java.io.IOException;

/** Makes the PDFs that the tests read: a page for each text, its lines as text lines. */
public class Pdfs {

    public static File make(File file, String... pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (String page : pages) {
                PDPage pdPage = new PDPage();
                doc.addPage(pdPage);
                // An empty string still adds its page but writes no content stream, which gives a
                // page with no text, like the middle page of the book in ScanTest.
                if (page.isEmpty()) {
                    continue;
                }
                try (PDPageContentStream stream = new PDPageContentStream(doc, pdPage)) {
                    stream.beginText();
                    stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    stream.setLeading(16);
                    stream.newLineAtOffset(50, 700);
                    for (String line : page.split("\n")) {
                        stream.showText(line);
                        stream.newLine();
                    }
                    stream.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }
}
