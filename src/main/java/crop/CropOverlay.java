/*
 * Draws a crop frame as four filled bars around a preview of a source bitmap, sized from the frame
 * width and bottom height of an editor layout. The constructor sets the bounds, renders the bitmap
 * once into an offscreen preview scaled to fit the view area inside the frame, then places the
 * bars from the bounds. getCropRect and getPreferredSize report the inner area to callers. recycle
 * frees both bitmaps, and draw must not be called after it.
 */
package crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import settings.AppSettings;

import rs.lib.mp.pixi.Point2;

import yo.app.R;
import yo.valdero.core.editor.EditorLayout;

public class CropOverlay extends Drawable {
   private final EditorLayout editor;
   private final int frameWidth;
   private final Paint framePaint;
   private final boolean isWideLayout;
   private final int bottomHeight;
   private final int mode;
   private final Rect leftBar;
   private final Rect topBar;
   private final Rect rightBar;
   private final Rect bottomBar;
   private final Bitmap sourceBitmap;
   private final RectF targetRect;
   private Matrix matrix;
   private Canvas previewCanvas;
   private RectF sourceRect;
   private float offsetPx;
   private Bitmap previewBitmap;

   public CropOverlay(Context context, EditorLayout editor, int mode, Bitmap sourceBitmap, Rect targetBounds) {
      int color = ContextCompat.getColor(context, R.color.crop_preview_frame_color);
      this.setBounds(targetBounds);
      this.isWideLayout = AppSettings.DeviceType.isLargeScreen();
      this.framePaint = new Paint();
      this.framePaint.setColor(color);
      this.framePaint.setStyle(Paint.Style.FILL);
      this.framePaint.setAntiAlias(true);
      this.frameWidth = editor.getFrameWidth();
      this.bottomHeight = editor.getBottomHeight();
      // These values are replaced by layoutBars before the first draw.
      this.leftBar = new Rect(0, 0, this.frameWidth, this.frameWidth);
      this.topBar = new Rect(0, 0, this.frameWidth, this.frameWidth);
      this.rightBar = new Rect(this.frameWidth, 0, this.frameWidth, this.frameWidth);
      this.bottomBar = new Rect(this.frameWidth, 0, this.frameWidth, this.frameWidth);
      this.editor = editor;
      this.mode = mode;
      this.sourceBitmap = sourceBitmap;
      this.sourceRect = new RectF(0.0F, 0.0F, (float)sourceBitmap.getWidth(), (float)sourceBitmap.getHeight());
      this.matrix = new Matrix();
      this.targetRect = new RectF();
      // Converts 54.85 density-independent units to pixels, e.g. 164.55 px at density 3;
      // getPreferredSize subtracts it in mode 2.
      this.offsetPx = 54.85F * context.getResources().getDisplayMetrics().density;
      // The preview comes first because it needs the matrix and rects set above; the bars come
      // last because they read the bounds set at the start.
      this.renderPreview();
      this.layoutBars();
   }

   /**
    * The side bars span the full height and the top and bottom bars fit between them, so the
    * corners are painted once. With bounds 1080x1920, frame 20 and bottom 200: left covers x 0-20,
    * right covers x 1060-1080, and top (y 0-20) and bottom (y 1720-1920) both cover x 20-1060.
    */
   private void layoutBars() {
      this.leftBar.left = 0;
      this.leftBar.top = 0;
      this.leftBar.right = this.frameWidth;
      this.leftBar.bottom = this.getBounds().height();
      this.topBar.left = this.frameWidth;
      this.topBar.top = 0;
      this.topBar.right = this.getBounds().width() - this.frameWidth;
      this.topBar.bottom = this.frameWidth;
      this.rightBar.left = this.getBounds().width() - this.frameWidth;
      this.rightBar.top = 0;
      this.rightBar.bottom = this.getBounds().height();
      this.rightBar.right = this.getBounds().width();
      this.bottomBar.left = this.frameWidth;
      this.bottomBar.top = this.getBounds().height() - this.bottomHeight;
      this.bottomBar.right = this.getBounds().width() - this.frameWidth;
      this.bottomBar.bottom = this.getBounds().height();
   }

   // Draws the source bitmap, scaled to fit, into the area inside the frame.
   private void renderPreview() {
      // The null check means the preview is built once and later calls keep the first render.
      if (this.previewBitmap == null) {
         this.matrix.reset();
         this.targetRect.left = 0.0F;
         this.targetRect.top = 0.0F;
         Point2 size = this.editor.getViewSize();
         // The size comes from the editor view, not the bounds: view 1080x1920 with frame 20 and
         // bottom 200 gives 1040x1700.
         this.targetRect.right = size.x - (float)2 * (float)this.frameWidth;
         this.targetRect.bottom = size.y - (float)this.frameWidth - (float)this.bottomHeight;
         this.previewBitmap = Bitmap.createBitmap((int)this.targetRect.width(), (int)this.targetRect.height(), Bitmap.Config.ARGB_8888);
         this.previewCanvas = new Canvas(this.previewBitmap);
         this.previewCanvas.drawColor(0);
         // START keeps the aspect ratio and aligns to the top-left, so a 2000x1000 source scales
         // by 0.52 to 1040x520.
         this.matrix.setRectToRect(this.sourceRect, this.targetRect, Matrix.ScaleToFit.START);
         this.previewCanvas.setMatrix(this.matrix);
         this.previewCanvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
      }
   }

   public Rect getCropRect() {
      Point2 size = this.editor.getViewSize();
      return new Rect(this.frameWidth, this.frameWidth, (int)size.x - this.frameWidth, (int)size.y - this.bottomHeight);
   }

   public Point2 getPreferredSize() {
      Point2 result = new Point2();
      if (!this.isWideLayout && this.mode == 2) {
         // The bar heights give full height minus frame minus bottom minus offset: 1920 - 20 - 200
         // - 164.55 = 1535.45.
         result.y = (float)this.leftBar.height() - (float)this.topBar.height() - (float)this.bottomBar.height() - this.offsetPx;
      } else {
         // Maps a copy so sourceRect stays intact; y is the free height below the fitted image,
         // 1700 - 520 = 1180.
         RectF mapped = new RectF(this.sourceRect);
         this.matrix.mapRect(mapped);
         result.y = this.targetRect.height() - mapped.height();
      }

      result.x = (float)this.getBounds().width() - (float)this.leftBar.width() - (float)this.rightBar.width();
      return result;
   }

   @Override
   public void draw(Canvas canvas) {
      canvas.drawRect(this.leftBar, this.framePaint);
      canvas.drawRect(this.topBar, this.framePaint);
      canvas.drawRect(this.rightBar, this.framePaint);
      canvas.drawRect(this.bottomBar, this.framePaint);
      // Placed at the frame's inner top-left corner, the origin of targetRect.
      canvas.drawBitmap(this.previewBitmap, (float)this.frameWidth, (float)this.frameWidth, null);
   }

   @Override
   public int getOpacity() {
      // -1 is PixelFormat.OPAQUE.
      return -1;
   }

   /**
    * Also recycles the source bitmap the caller supplied, so neither the caller nor draw may use
    * it afterwards; the canvas is then detached from the freed preview.
    */
   public void recycle() {
      if (this.sourceBitmap != null) {
         this.sourceBitmap.recycle();
      }

      if (this.previewBitmap != null) {
         this.previewBitmap.recycle();
      }

      if (this.previewCanvas != null) {
         this.previewCanvas.setBitmap(null);
      }

   }

   /**
    * Alpha and color filter requests are ignored, so the frame keeps its paint color.
    */
   @Override
   public void setAlpha(int alpha) {
   }

   @Override
   public void setColorFilter(ColorFilter colorFilter) {
   }
}
