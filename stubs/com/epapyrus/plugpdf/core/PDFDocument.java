package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripperByArea;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for PlugPDF's document with the members the app calls, handing the work on to PDFBox.
 * Pages are 0-based. The file is read into memory, so no file stays open.
 */
public class PDFDocument {

    private final PDDocument mDocument;

    public PDFDocument(String path, String password) {
        try {
            mDocument = Loader.loadPDF(Files.readAllBytes(Paths.get(path)), password);
        } catch (InvalidPasswordException e) {
            throw new PlugPDFException.WrongPassword();
        } catch (IOException | RuntimeException e) {
            throw new PlugPDFException(e);
        }
    }

    /** Frees the document; it is not used after this. */
    public void release() {
        try {
            mDocument.close();
        } catch (IOException e) {
            throw new PlugPDFException(e);
        }
    }

    public int getPageCount() {
        return mDocument.getNumberOfPages();
    }

    public PointF getPageSize(int page) {
        PDRectangle box = mDocument.getPage(page).getMediaBox();
        return new PointF(box.getWidth(), box.getHeight());
    }

    /** The text inside area, in page units from the top left corner. */
    public String extractText(int page, RectF area) {
        try {
            PDFTextStripperByArea stripper = new PDFTextStripperByArea();
            stripper.addRegion("area", new Rectangle2D.Float(area.left, area.top, area.width(), area.height()));
            stripper.extractRegions(mDocument.getPage(page));
            return stripper.getTextForRegion("area");
        } catch (IOException e) {
            throw new PlugPDFException(e);
        }
    }

    /**
     * Draws the part (x, y, w, h) of the page, scaled to pageW x pageH, into the top left corner
     * of bmp.
     */
    public void drawPage(int page, Bitmap bmp, int pageW, int pageH, int x, int y, int w, int h) {
        PDRectangle box = mDocument.getPage(page).getMediaBox();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, w, h);
        graphics.translate(-x, -y);
        try {
            new PDFRenderer(mDocument).renderPageToGraphics(page, graphics,
                    pageW / box.getWidth(), pageH / box.getHeight());
        } catch (IOException e) {
            throw new PlugPDFException(e);
        } finally {
            graphics.dispose();
        }
        bmp.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }
}
