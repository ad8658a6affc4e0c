// STAND-IN, not the phone's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfDocument, whose native
// document Robolectric never creates. Its pages record what the app draws (text, rectangles, lines, page colour) and
// writeTo() hands them to Apache PDFBox, which writes a real PDF of each page's size in the standard Helvetica fonts.
// Registered for every Robolectric run through src/test/resources/robolectric.properties (shadows=).
package com.ixbetro.medicalbenefits.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private final List<RecordingCanvas> pages = new ArrayList<>();

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    RecordingCanvas canvas = new RecordingCanvas(info.getPageWidth(), info.getPageHeight());
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    pages.add((RecordingCanvas) page.getCanvas());
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    try (PDDocument document = new PDDocument()) {
      PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
      PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
      for (RecordingCanvas canvas : pages) {
        PDPage page = new PDPage(new PDRectangle(canvas.width, canvas.height));
        document.addPage(page);
        try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
          for (Shape shape : canvas.shapes) shape.draw(stream, canvas.height, shape.bold ? bold : regular);
        }
      }
      document.save(out);
    }
  }

  /** One drawing call with the paint it was made with; y is measured from the top, as on a Canvas. */
  private static final class Shape {
    final String text; final float[] box; final boolean line, stroke, bold; final int color; final float size, strokeWidth;

    Shape(String text, float[] box, boolean line, Paint paint) {
      this.text = text; this.box = box; this.line = line;
      stroke = paint.getStyle() == Paint.Style.STROKE;
      bold = paint.isFakeBoldText() || bold(paint.getTypeface());
      color = paint.getColor();
      size = paint.getTextSize();
      strokeWidth = Math.max(paint.getStrokeWidth(), 0.5f);
    }

    void draw(PDPageContentStream stream, float height, PDType1Font font) throws IOException {
      stream.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
      stream.setStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
      stream.setLineWidth(strokeWidth);
      if (text != null) {
        stream.beginText();
        stream.setFont(font, size);
        stream.newLineAtOffset(box[0], height - box[1]);
        stream.showText(encodable(font, text));
        stream.endText();
      } else if (line) {
        stream.moveTo(box[0], height - box[1]);
        stream.lineTo(box[2], height - box[3]);
        stream.stroke();
      } else {
        stream.addRect(box[0], height - box[3], box[2] - box[0], box[3] - box[1]);
        if (stroke) stream.stroke(); else stream.fill();
      }
    }

    /** Robolectric's Typeface keeps the style that it was created with in its shadow. */
    private static boolean bold(Typeface typeface) {
      if (typeface == null) return false;
      Object shadow = Shadow.extract(typeface);
      return typeface.isBold() || shadow instanceof ShadowTypeface && (((ShadowTypeface) shadow).getFontDescription().getStyle() & Typeface.BOLD) != 0;
    }

    /** The standard fonts hold only WinAnsi characters: any other character is written as '?'. */
    private static String encodable(PDType1Font font, String text) {
      StringBuilder out = new StringBuilder();
      text.codePoints().forEach(point -> {
        String character = new String(Character.toChars(point));
        try { font.encode(character); out.append(character); } catch (Exception notInFont) { out.append('?'); }
      });
      return out.toString();
    }
  }

  /** The page canvas: keeps each call that the report makes, instead of rasterising it. */
  private static final class RecordingCanvas extends Canvas {
    final int width, height; final List<Shape> shapes = new ArrayList<>();

    RecordingCanvas(int width, int height) { this.width = width; this.height = height; }

    @Override public void drawText(String text, float x, float y, Paint paint) {
      shapes.add(new Shape(text, new float[] {x, y}, false, paint));
    }

    @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
      shapes.add(new Shape(null, new float[] {left, top, right, bottom}, false, paint));
    }

    @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
      shapes.add(new Shape(null, new float[] {startX, startY, stopX, stopY}, true, paint));
    }

    @Override public void drawColor(int color) {
      Paint paint = new Paint(); paint.setColor(color);
      shapes.add(new Shape(null, new float[] {0, 0, width, height}, false, paint));
    }
  }
}
