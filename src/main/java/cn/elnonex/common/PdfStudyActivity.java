/*
 * Renders a PDF named by the intent's file extra into bitmaps, one per page at the screen's width,
 * stacked in a vertical layout inside a scroll view. The layout is set as content before any
 * rendering starts. If the name is refused, or the file cannot be opened or rendered, a message is
 * appended to that same layout after any pages already drawn.
 */
package cn.elnonex.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Shows a downloaded PDF from the cache's downloads folder, its pages one below the other.
 */
public final class PdfStudyActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        pages.setBackgroundColor(Color.rgb(245, 248, 249));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        setContentView(scroll);
        String name = getIntent().getStringExtra("file");
        // Only a bare file name is accepted, so the extra cannot name a file outside downloads.
        try {
            // The pattern allows only letters, digits, underscore and hyphen before .pdf. So
            // book.pdf passes, while ../x.pdf or a/b.pdf goes to the catch below.
            if (name == null || !name.matches("[a-zA-Z0-9_-]+\\.pdf")) throw new IllegalArgumentException();
            File file = new File(new File(getCacheDir(), "downloads"), name);
            try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
                int width = getResources().getDisplayMetrics().widthPixels;
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // The height keeps the page's aspect ratio in whole pixels. For example, a
                        // 200 by 100 page on a 1080-pixel-wide screen gives a 1080 by 540 bitmap.
                        // The max keeps the height at least 1 for very wide pages.
                        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ImageView image = new ImageView(this);
                        image.setImageBitmap(bitmap);
                        image.setAdjustViewBounds(true);
                        image.setPadding(0, 0, 0, 12);
                        pages.addView(image);
                    }
                }
            }
        } catch (Exception error) {
            TextView text = new TextView(this);
            text.setText("教材暂时无法打开，请重新下载。");
            text.setTextSize(18);
            text.setPadding(28, 24, 28, 24);
            pages.addView(text);
        }
    }
}
