package com.dordevan.activity.create.opengl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.dordevan.HPApplication;
import com.dordevan.activity.create.ui.PostcardOverlay;
import com.dordevan.activity.create.ui.PostcardText;
import com.dordevan.data.HPSessionData;
import com.dordevan.utils.image.HPImageUtils;
import com.dordevan.utils.io.HPIOUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the "original" photo on the postcard surface, loads the chosen theme into the overlay and
 * labels, and saves the finished postcard when asked to.
 */
public class CreateRenderer implements GLSurfaceView.Renderer {

	public static String theme = "";
	public static boolean REQUESTED_SAVE = false;

	public PostcardOverlay overlay;
	public PostcardText text;

	/**
	 * Set by PostcardSurface when it takes this renderer, so changes can ask it for a frame.
	 */
	public GLSurfaceView surface;

	private static final String kVertexShader =
		"attribute vec4 position;\n" +
		"attribute vec2 texCoord;\n" +
		"varying vec2 vTexCoord;\n" +
		"void main() {\n" +
		"	gl_Position = position;\n" +
		"	vTexCoord = texCoord;\n" +
		"}\n";

	private static final String kFragmentShader =
		"precision mediump float;\n" +
		"uniform sampler2D photo;\n" +
		"varying vec2 vTexCoord;\n" +
		"void main() {\n" +
		"	gl_FragColor = texture2D(photo, vTexCoord);\n" +
		"}\n";

	// x, y, s, t for a strip covering the viewport; the bitmap's first row is the top
	private static final float[] kQuad = {
		-1F, -1F, 0F, 1F,
		1F, -1F, 1F, 1F,
		-1F, 1F, 0F, 0F,
		1F, 1F, 1F, 0F
	};

	private FloatBuffer _quad;
	private int _program;
	private int[] _texture = new int[1];
	private boolean _loadPhoto = true;

	private int _width = 720, _height = 480;

	private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver();
	private IntentFilter _filter;

	public CreateRenderer() {
		_filter = new IntentFilter("CHANGED_THEME");
		_filter.addAction("POSTCARD_DIRTY");

		_quad = ByteBuffer.allocateDirect(kQuad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_quad.put(kQuad).position(0);
	}

	/**
	 * The photo may have changed and the overlay was freed when the screen stopped, so both are
	 * loaded again.
	 */
	public void onResume() {
		HPApplication.context().registerReceiver(_broadcastReceiver, _filter);

		_loadPhoto = true;
		loadTheme();
	}

	public void onPause() {
		HPApplication.context().unregisterReceiver(_broadcastReceiver);
	}

	/**
	 * The photo bitmap is recycled as soon as it is uploaded, and the texture goes with the GL
	 * context when the surface pauses, so only a new upload is left to ask for.
	 */
	public void destroy() {
		_loadPhoto = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		_program = GLES20.glCreateProgram();
		GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, kVertexShader));
		GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, kFragmentShader));
		GLES20.glLinkProgram(_program);

		GLES20.glGenTextures(1, _texture, 0);
		_loadPhoto = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);

		_width = width;
		_height = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (_loadPhoto) {
			loadPhoto();
		}

		GLES20.glClearColor(0F, 0F, 0F, 1F);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glUseProgram(_program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "photo"), 0);

		int position = GLES20.glGetAttribLocation(_program, "position");
		int texCoord = GLES20.glGetAttribLocation(_program, "texCoord");

		_quad.position(0);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, _quad);
		GLES20.glEnableVertexAttribArray(position);
		_quad.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, _quad);
		GLES20.glEnableVertexAttribArray(texCoord);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		if (REQUESTED_SAVE) {
			savePostcard();
		}
	}

	private void requestRender() {
		if (surface != null) {
			surface.requestRender();
		}
	}

	private void loadPhoto() {
		Bitmap photo = HPImageUtils.getScratchImage("original");

		if (photo == null) {
			return;
		}

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, photo, 0);

		photo.recycle();
		_loadPhoto = false;
	}

	/**
	 * Loads the current theme's overlay image and label specs from assets. Labels are drawn into
	 * the overlay bitmap, so this also redraws them with the current place.
	 */
	private void loadTheme() {
		if (theme == null || theme.length() == 0) {
			return;
		}

		try {
			JSONArray themes = new JSONArray(HPIOUtils.loadTextFile("themes/themes.json"));

			for (int i = 0; i < themes.length(); i++) {
				JSONObject item = themes.getJSONObject(i);

				if (item.getString("id").equals(theme)) {
					overlay.loadImage(String.format("themes/%s/%s_overlay.png", theme, theme));
					text.loadLabels(item.getJSONArray("labels"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestRender();
	}

	/**
	 * Reads back the drawn photo, puts the overlay (which holds the labels) over it at postcard
	 * size and hands the result on to the send screen.
	 */
	private void savePostcard() {
		ByteBuffer pixels = ByteBuffer.allocateDirect(_width * _height * 4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, _width, _height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

		Bitmap frame = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
		pixels.position(0);
		frame.copyPixelsFromBuffer(pixels);

		Bitmap postcard = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(postcard);

		// GL rows run bottom up, so the frame is flipped while it is scaled
		Matrix matrix = new Matrix();
		matrix.setScale(720F / _width, -480F / _height);
		matrix.postTranslate(0F, 480F);
		canvas.drawBitmap(frame, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		frame.recycle();

		Bitmap overlayBmp = overlay.getBitmap();

		if (overlayBmp != null && !overlayBmp.isRecycled()) {
			canvas.drawBitmap(overlayBmp, null, new Rect(0, 0, 720, 480), new Paint(Paint.FILTER_BITMAP_FLAG));
		}

		HPImageUtils.storeScratchImage(postcard, "postcard");
		HPSessionData.instance().postcardImage = postcard;

		REQUESTED_SAVE = false;

		HPApplication.context().sendBroadcast(new Intent("POSTCARD_SEND"));
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		return shader;
	}

	/**
	 * CHANGED_THEME switches to the theme in EXTRA_THEME. POSTCARD_DIRTY asks for a frame, which
	 * saves the postcard when REQUESTED_SAVE is set, and otherwise redraws the labels first.
	 */
	private class BroadcastReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("CHANGED_THEME")) {
				theme = intent.getStringExtra("EXTRA_THEME");
				loadTheme();
			} else if (action.equals("POSTCARD_DIRTY")) {
				if (!REQUESTED_SAVE) {
					loadTheme();
				}
				requestRender();
			}
		}
	}
}
