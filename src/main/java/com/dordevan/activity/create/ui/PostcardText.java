/*
 * Draws the place name and location as styled labels onto the renderer's overlay bitmap.
 * loadLabels stores the JSON label specs and schedules drawLabelsBitmap on the UI thread.
 * drawLabelsBitmap makes a mutable copy of the overlay bitmap. For each label it reads its style,
 * shrinks the text to fit, breaks it into lines with an ellipsis, and draws it onto the copy or
 * onto a rotation helper bitmap. The helper is then rotated and composited onto the copy. renderer
 * must be set and its overlay must already hold a bitmap before a draw.
 */
package com.dordevan.activity.create.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.dordevan.activity.create.CreateActivity;
import com.dordevan.activity.create.opengl.CreateRenderer;
import com.dordevan.utils.ui.HPFontUtils;
import com.dordevan.utils.ui.LineBreaker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostcardText extends PostcardOverlay {

    /**
     * One JSON object per label; its index picks the text: 0 is CreateActivity.placeName, 1 is
     * placeLocation, and any later label gets an empty string.
     */
    private JSONArray _labels;
    /**
     * Overwritten for every label in drawLabelsBitmap, so a value from setText does not survive a
     * redraw.
     */
    private String _text;
    /**
     * One helper shared by every rotated label in a pass; created lazily and recycled at the end
     * of the pass.
     */
    private Bitmap _rotatedBmp;
    private Canvas _rotated;

    /**
     * Must be assigned before drawing: its overlay supplies the base bitmap and receives the
     * result.
     */
    public CreateRenderer renderer;

    public PostcardText(Context context) {
        super(context);
    }

    public PostcardText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostcardText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The specs are stored at once on the calling thread, while drawing waits for the UI thread.
     */
    public void loadLabels(JSONArray labelsArr) {
        this._labels = labelsArr;

        // ensure we are on ui thread
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawLabelsBitmap();
            }
        });

    }

    public String getText() { return this._text;   }

    public void setText(String _text) {   this._text = _text;  }

    public void drawLabelsBitmap() {

        // Releases this view's own bitmap; the labels themselves go onto renderer.overlay.
        destroy();

        // Draw onto a mutable copy of the overlay's current bitmap
        Bitmap oldOverlayBmp = this.renderer.overlay.getBitmap();
        // The copy is mutable so a Canvas can draw on it; the overlay is cleared before the
        // original is recycled, and a null bitmap here throws.
        Bitmap overlayBmp= oldOverlayBmp.copy(Bitmap.Config.ARGB_8888, true);
        this.renderer.overlay.setImageBitmap(null);
        oldOverlayBmp.recycle();

        Canvas canvas = new Canvas(overlayBmp);
        // Reset so each pass builds a fresh helper sized for its own labels.
        _rotatedBmp = null;
        _rotated = null;

        float top = 0F;
        float autoTop = 0F;
        float rotation = 0F;

        int len = _labels.length();

        for(int i = 0; i < len; i++) {

            switch(i) {
                case 0: _text = CreateActivity.placeName; break;
                case 1: _text = CreateActivity.placeLocation; break;
                default: _text = ""; break;
            }

            try {
                JSONObject label = _labels.getJSONObject(i);

                // Read in data

                int textSize = (int) (label.getInt("size") * 1.666667);

                // padding
                float padLeft = (float)(label.getDouble("padLeft") *canvas.getWidth());
                float padRight = (float)(label.getDouble("padRight") *canvas.getWidth());

                int lines = label.getInt("lines");
                int lineSpacing = label.getInt("lineSpacing");

                // colors
                String color = label.getString("color");
                String background = label.getString("background");
                String font = label.getString("font");
                int minTextSize = (int)(label.getInt("minSize") * 1.666667);
                String align = label.getString("align");
                String lettercase = label.getString("lettercase");

                // shadow
                String shadowColor = label.getString("shadowColor");
                float shadowRadius = (float)label.getDouble("shadowRadius");
                float shadowX = (float)label.getDouble("shadowX");
                float shadowY = (float)label.getDouble("shadowY");

                rotation = (float)label.getDouble("rotation");
                // Absolute remainder by 180: 90, -90 and 270 count as vertical, while 30 and 180
                // do not.
                boolean verticalText = Math.abs(rotation%180) > 45F;

                // Only this exact transparent string turns the background off; other spellings of
                // transparent still draw a box.
                boolean hasBackground = !background.equalsIgnoreCase("#00000000");

                // Prepare paint utilities
                TextPaint textPaint = new TextPaint();
                // Color.parseColor throws on a bad string; the generic catch below then skips the
                // whole label.
                textPaint.setColor(Color.parseColor(color));
                textPaint.setTextSize(textSize);
                textPaint.setTypeface(HPFontUtils.instance().getTypeface(font));
                textPaint.setAntiAlias(true);
                textPaint.setShadowLayer(shadowRadius, shadowX, shadowY, Color.parseColor(shadowColor));

                Paint backgroundPaint = new Paint();
                backgroundPaint.setColor(Color.parseColor(background));
                backgroundPaint.setAntiAlias(true);


                if(lettercase.equalsIgnoreCase("uppercase")) _text = _text.toUpperCase();
                else if(lettercase.equalsIgnoreCase("lowercase")) _text = _text.toLowerCase();

                Rect measuredText = new Rect();
                textPaint.getTextBounds(_text, 0, _text.length(), measuredText);

                // Compute usable space
                int allowedWidth = (int)((verticalText ? canvas.getHeight() : canvas.getWidth()) - (padLeft + padRight));

                // Shrinks 1 px at a time until the text fits or reaches minSize; anything still
                // too wide is left to the line breaker.
                while(measuredText.width() > allowedWidth && textSize > minTextSize) {
                    textSize -= 1;
                    textPaint.setTextSize(textSize);
                    textPaint.getTextBounds(_text, 0, _text.length(), measuredText);
                }

                // The full line advance, -top; line j is drawn at top + j * baseline.
                float baseline = -textPaint.getFontMetrics().top;

                // A "top" of "auto" stacks the label under the previous one: autoTop + ascent
                // height + lineSpacing. Any other string keeps the previous top. A number is a
                // fraction of canvas height plus the ascent, so 0.1 on 720 px puts the text top
                // near 72.
                if(label.get("top").getClass() == String.class) { // should the field be stacked?
                    if (label.getString("top").equalsIgnoreCase("auto"))
                        top = autoTop + -textPaint.getFontMetrics().ascent + lineSpacing;
                }
                else
                    top = (float)(label.getDouble("top") *canvas.getHeight()) + -textPaint.getFontMetrics().ascent;

                LineBreaker lineBreaker = new LineBreaker();
                // Keeps at most lines lines, each within allowedWidth; each entry holds a start
                // index and an inclusive end index.
                lineBreaker.breakText(_text, "...", null, lines, allowedWidth, textPaint);

                List<int[]> linesArr = lineBreaker.getLines();

                for(int j = 0; j < linesArr.size(); j++) {

                    String lineText = _text.substring(linesArr.get(j)[0], (linesArr.get(j)[1]+1));

                    // When the last kept line ends before the text does, one trailing space is
                    // dropped and "..." is appended.
                    if(linesArr.get(j)[1] < _text.length()-1 && j == linesArr.size()-1) { // is the text has been clipped, and this is the last line
                        if(lineText.substring(lineText.length()-1).equalsIgnoreCase(" "))   // check for trailing space before the '...'
                            lineText = lineText.substring(0, lineText.length()-1);

                        lineText += "...";   // append the ellipsis
                    }

                    int tmpHeight = measuredText.height();
                    textPaint.getTextBounds(lineText, 0, lineText.length(), measuredText); // measure
                    // Only this rectangle's width is used below, for alignment and background
                    // width.
                    measuredText.set(measuredText.left, measuredText.top, measuredText.right, tmpHeight); // force the text to be consistent in height

                    float left;

                    // An empty align or "left" uses padLeft, "right" aligns to padRight, and
                    // anything else centres on canvas width: text 400 wide on 1080 starts at 340.
                    if(align.equals("") || align.equals("left")) left = padLeft;
                    else if(align.equals("") || align.equals("right")) left = canvas.getWidth() - measuredText.width() - padRight;
                    else left = ((canvas.getWidth()/2) - (measuredText.width()/2)); // center align

                    float tmpTop = top + (j * baseline);

                    // Rotate the bitmap
                    if(rotation != 0) {
                        // Sides are swapped for vertical text, so a 1080x720 canvas gets a
                        // 720x1080 helper.
                        if(_rotatedBmp == null || _rotatedBmp.isRecycled()) {   // if the helper bitmap and canvas have yet to be made
                            _rotatedBmp = Bitmap.createBitmap(verticalText ?    // swap the bounds, if the text is to be vertical
                                    canvas.getHeight() : canvas.getWidth(), verticalText ?
                                    canvas.getWidth() : canvas.getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            _rotated = new Canvas(_rotatedBmp);
                        }

                        // Rotated Text Drawing

                        if(hasBackground)
                            _rotated.drawRect(left - 15, (tmpTop - 15 + textPaint.getFontMetrics().ascent), (left + measuredText.width() + 15), tmpTop + 15, backgroundPaint);

                        _rotated.drawText(lineText, left, tmpTop, textPaint);

                        // The next "auto" label stacks from this line's baseline, plus 15 when a
                        // box was drawn.
                        autoTop = tmpTop + (hasBackground ? 15 : 0);
                    }
                    else {
                        // Normal Text Drawing

                        if(hasBackground)
                            canvas.drawRect((left - 15), (tmpTop - 15 + textPaint.getFontMetrics().ascent), (left + measuredText.width() + 15), tmpTop + 15, backgroundPaint);

                        canvas.drawText(lineText, left, tmpTop, textPaint);

                        autoTop = tmpTop + (hasBackground ? 15 : 0);

                    }
                }
            } catch (JSONException e) {
            } catch (Exception e) {
            }

        }

        // rotation holds the last label's value, so every rotated label in the shared helper turns
        // by that one angle.
        if(_rotatedBmp != null) {

            // Create a matrix for the rotation
            Matrix mat = new Matrix();
            mat.postRotate(rotation);

            // With a rotation matrix the result is sized to the rotated bounds: a 720x1080 helper
            // turned 90 degrees becomes 1080x720.
            Bitmap newRotated = Bitmap.createBitmap(_rotatedBmp, 0, 0, _rotatedBmp.getWidth(), _rotatedBmp.getHeight(), mat, true);
            // DENSITY_NONE keeps drawBitmap from rescaling the result by screen density.
            newRotated.setDensity(Bitmap.DENSITY_NONE);
            _rotatedBmp.recycle();
            canvas.drawBitmap(newRotated,0,0,null);
            newRotated.recycle();
        }

        // Hand the result back to the overlay
        this.renderer.overlay.setImageDrawable(new BitmapDrawable(overlayBmp));

    }

}
