package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.devsmart.android.ui.HorizontalListView;
import com.dordevan.activity.camera.CameraActivity;
import com.dordevan.activity.create.CreateActivity;
import com.dordevan.activity.create.CreateLocationActivity;
import com.dordevan.activity.create.CreateSendActivity;
import com.dordevan.activity.create.opengl.CreateRenderer;
import com.dordevan.activity.create.ui.PostcardOverlay;
import com.dordevan.activity.create.ui.PostcardText;
import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPLocationData;
import com.dordevan.data.HPSessionData;
import com.dordevan.utils.image.HPImageUtils;
import com.dordevan.utils.io.HPIOUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** A postcard's photo, theme and place, through the create screens. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = CreateTest.TextCanvas.class)
public class CreateTest extends AppTest {

	/** Keeps the text the app draws on any canvas. */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		static final List<String> drawn = new ArrayList<String>();

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			drawn.add(text);
		}
	}

	/** A new postcard, the phone at 45.52, -122.68. */
	@Before
	public void newPostcard() {
		TextCanvas.drawn.clear();
		CreateRenderer.theme = "";
		CreateActivity.placeName = CreateActivity.placeId = "";
		CreateActivity.fixedLat = CreateActivity.fixedLon = null;
		HPLocationData.lat = 45.52;
		HPLocationData.lon = -122.68;
	}

	@After
	public void noFix() {
		HPLocationData.lat = HPLocationData.lon = 0;
	}

	private static String first(ListView list) {
		return ((JSONObject) list.getItemAtPosition(0)).optString("name");
	}

	/** The photo was taken at Blue Door Cafe, away from the phone, which is at Pier Kiosk. */
	@Test
	public void libraryPhotoAndThemeMakeThePostcard() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		backend.place(ann, "Blue Door Cafe", 45.52, -122.68);
		backend.place(ann, "Pier Kiosk", 40.0, -70.0);
		HPLocationData.lat = 40.0;
		HPLocationData.lon = -70.0;
		logIn(ann);
		FeedsActivity feeds = open(FeedsActivity.class);
		tap(feeds.findViewById(R.id.camera_button));
		Intent start = shadowOf(feeds).getNextStartedActivity();
		assertEquals(CreateActivity.class.getName(), start.getComponent().getClassName());
		ActivityController<CreateActivity> controller = Robolectric.buildActivity(CreateActivity.class, start).setup();
		CreateActivity create = controller.get();
		waitFor(() -> "Pier Kiosk".equals(CreateActivity.placeName));

		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Camera", source.getListView().getItemAtPosition(0));
		assertEquals("Library", source.getListView().getItemAtPosition(1));
		shadowOf(source).clickOnItem(1);
		IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(801, pick.requestCode);
		shadowOf(create).clearNextStartedActivities();
		controller.pause().stop().restart();
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		controller.resume();
		assertEquals(480, HPImageUtils.getScratchImage("original").getHeight());

		HorizontalListView themes = create.findViewById(R.id.theme_drawer);
		waitFor(() -> themes.isShown() && "Blue Door Cafe".equals(CreateActivity.placeName));
		// the server has no city or state for it, nor the geocoder: an empty second label
		assertEquals("", CreateActivity.placeLocation);
		View sunset = themes.getChildAt(1);
		press(themes, sunset.getLeft() + 5, 5);
		waitFor(() -> TextCanvas.drawn.contains("Blue Door Cafe"));
		assertEquals("sunset", CreateRenderer.theme);

		tap(create.findViewById(R.id.camera_capture));
		CreateRenderer renderer = ((PostcardText) create.findViewById(R.id.postcard_text)).renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 320);
		renderer.onDrawFrame(null);
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		Intent sending = shadowOf(create).getNextStartedActivity();
		assertEquals(CreateSendActivity.class.getName(), sending.getComponent().getClassName());
		ActivityController<CreateSendActivity> sendScreen = Robolectric.buildActivity(CreateSendActivity.class, sending).setup();
		CreateSendActivity send = sendScreen.get();
		assertEquals("sunset", send.getIntent().getStringExtra("EXTRA_THEME"));
		Bitmap postcard = HPSessionData.instance().postcardImage;
		assertEquals(720, postcard.getWidth());
		assertEquals(480, postcard.getHeight());
		assertTrue(HPImageUtils.getScratchExists("postcard"));

		// back from the send screen to edit more keeps the place; leaving the create screen ends the flow
		tap(send.findViewById(R.id.action_bar_back));
		sendScreen.pause().stop().destroy();
		assertEquals("Blue Door Cafe", CreateActivity.placeName);
		assertEquals(45.52, CreateActivity.fixedLat, 1e-4);
		create.finish();
		controller.pause().stop().destroy();
		assertEquals("", CreateActivity.placeName);
		assertNull(CreateActivity.fixedLat);
	}

	/** A back camera without a flash unit, which lists no flash modes. */
	@Implements(Camera.class)
	public static class FlashlessCamera extends ShadowCamera {
		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters params = super.getParameters();
			if (params.get("flash-mode-values") != null) {
				params.remove("flash-mode-values");
				params.remove("flash-mode");
			}
			return params;
		}
	}

	/** A camera without a flash gets no flash mode, and pictures are at least 720x480. */
	@Test
	@Config(shadows = FlashlessCamera.class)
	public void inAppCameraSetsOnlyWhatTheCameraOffers() throws Exception {
		logIn(backend.user("Ann", "Lee"));
		CameraActivity camera = open(CameraActivity.class);
		SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.surface_camera)).getHolder();
		camera.surfaceCreated(holder);
		assertNull(camera.camera.getParameters().getFlashMode());
		camera.surfaceChanged(holder, PixelFormat.OPAQUE, 480, 800);
		// the camera offers 320x240, 640x480 and 800x600
		assertEquals(800, camera.camera.getParameters().getPictureSize().width);
		camera.surfaceDestroyed(holder);
	}

	@Test
	public void noPhotoLeavesTheCreateScreen() throws Exception {
		logIn(backend.user("Ann", "Lee"));
		CreateActivity create = open(CreateActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		waitFor(create::isFinishing);
	}

	/** Only a label cut short by its line limit ends in "...". */
	@Test
	public void onlyAClippedLabelGetsAnEllipsis() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PostcardText text = new PostcardText(activity);
		text.renderer = new CreateRenderer();
		text.renderer.overlay = new PostcardOverlay(activity);
		text.renderer.overlay.setImageBitmap(Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888));
		JSONObject label = new JSONArray(HPIOUtils.loadTextFile("themes/themes.json")).getJSONObject(1)
				.getJSONArray("labels").getJSONObject(0).put("lines", 2);
		String words = "Blue Door Cafe ";

		CreateActivity.placeName = words.repeat(60);
		text.loadLabels(new JSONArray().put(label));
		assertEquals(2, TextCanvas.drawn.size());
		assertFalse(TextCanvas.drawn.get(1).endsWith("..."));

		TextCanvas.drawn.clear();
		CreateActivity.placeName = words.repeat(100);
		text.loadLabels(new JSONArray().put(label));
		assertEquals(2, TextCanvas.drawn.size());
		assertTrue(TextCanvas.drawn.get(1).endsWith("Cafe..."));
	}

	@Test
	public void cameraLibraryPhotoKeepsItsPlaceWhichThePlacePickerUses() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		backend.place(ann, "Blue Door Cafe", 45.52, -122.68);
		backend.place(ann, "Harbor Diner", 45.58, -122.68);
		HPLocationData.lat = HPLocationData.lon = 0; // no fix on the phone: the photo's place counts
		logIn(ann);
		CameraActivity camera = open(CameraActivity.class);
		tap(camera.findViewById(R.id.camera_source));
		IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
		shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		CreateActivity create = next(camera, CreateActivity.class);
		assertEquals(45.52, CreateActivity.fixedLat, 1e-4);
		assertEquals(-122.68, CreateActivity.fixedLon, 1e-4);
		assertTrue(HPImageUtils.getScratchExists("original"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> "Blue Door Cafe".equals(CreateActivity.placeName));

		// Nearby places, a search by name, a new place
		tap(create.findViewById(R.id.location_btn));
		CreateLocationActivity where = next(create, CreateLocationActivity.class);
		ListView list = where.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 1 && first(list).equals("Blue Door Cafe"));
		EditText search = where.findViewById(R.id.searchbox);
		search.setText("diner");
		waitFor(() -> list.getCount() == 1 && first(list).equals("Harbor Diner"));
		// the server answers with an error: a search and an add end their spinners, and the screen stays
		View loading = where.findViewById(R.id.loading);
		JsonHttpResponseHandler searching = handler(where, "onSearchResults");
		serverErrors(true);
		search.setText("Our Spot");
		waitFor(() -> searching.getRequestURI().getQuery().contains("q=Our") && loading.getVisibility() == View.GONE);
		tap(where.findViewById(R.id.add));
		waitFor(() -> loading.getVisibility() == View.GONE);
		assertFalse(where.isFinishing());
		serverErrors(false);
		tap(where.findViewById(R.id.add));
		waitFor(where::isFinishing);
		assertEquals("Our Spot", CreateActivity.placeName);
		assertEquals(CreateActivity.placeId, backend.array("places?q=our spot").getJSONObject(0).getString("id"));
	}

	/** The place picker's coordinates keep their decimal point in a comma locale. */
	@Test
	public void placePickerSendsDecimalPointsInACommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			logIn(backend.user("Ann", "Lee"));
			CreateActivity.fixedLat = 45.52f;
			CreateActivity.fixedLon = -122.68f;
			CreateLocationActivity where = open(CreateLocationActivity.class);
			assertTrue(HPAPI.onLoadLocations.getRequestURI().getQuery().contains("near=45.520000,-122.680000&"));
			JsonHttpResponseHandler search = handler(where, "onSearchResults");
			((EditText) where.findViewById(R.id.searchbox)).setText("diner");
			waitFor(() -> search.getRequestURI() != null);
			assertTrue(search.getRequestURI().getQuery().contains("near=45.520000,-122.680000&"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	private static JsonHttpResponseHandler handler(Object screen, String name) throws Exception {
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (JsonHttpResponseHandler) field.get(screen);
	}

	/** A small JPEG in the app's cache; its EXIF data says it was taken at 45.52, -122.68. */
	private File photo() throws Exception {
		File file = new File(HPApplication.context().getCacheDir(), "photo.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "45/1,31/1,12/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "122/1,40/1,48/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		exif.saveAttributes();
		return file;
	}
}
