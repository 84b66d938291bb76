/*
 * Covers application metadata from the launcher's XML and from JSON, and the phone database
 * through IDataManager: reads and writes, GID lookups and duplicates, savepoints, the JSON
 * variants, and backup, restore and delete. It also covers demo mode, restarting a screen after
 * the framework was shut down, and location tracking. Most tests log in through the login screen
 * first. The demo tests instead set static LoginParameters and record the demo listener's calls
 * through a proxy into demoCalls, and leaveDemoMode resets those parameters after each test. The
 * helpers header and item build TASK rows whose GID is TASK_NO for headers and TASK_NO with
 * STEP_NO for items.
 */
package com.cynodex.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.database.DBException;
import com.cynodex.database.DatabaseHelper;
import com.cynodex.database.DatabaseRestore;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.login.DemoModeListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.JSDataStructure;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.response.ISyncResponse;
import com.cynodex.sync.response.SyncBEResponse;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

/** Demo mode, the metadata, the phone database with backup and restore, restart and locations. */
public class DataJobsTest extends AppTest {

	/**
	 * One TASK with header D1 and items for steps 1 and 2. A test rewrites step 2 into step 1 so
	 * both items share a GID and the data cannot be stored.
	 */
	private static final String DEMO_DATA = "<Root><BE n=\"TASK\"><H n=\"TASK_HEADER\"><F n=\"TASK_NO\">D1</F><F n=\"TITLE\">Demo</F></H>"
			+ "<I n=\"TASK_ITEM\"><F n=\"TASK_NO\">D1</F><F n=\"STEP_NO\">1</F><F n=\"TEXT\">Look</F></I>"
			+ "<I n=\"TASK_ITEM\"><F n=\"TASK_NO\">D1</F><F n=\"STEP_NO\">2</F><F n=\"TEXT\">Try</F></I></BE></Root>";

	/**
	 * A synchronized list, because the proxy may be called from a background thread while the test
	 * reads it; its toString gives the "[a, b]" form the assertions compare.
	 */
	private final Vector<String> demoCalls = new Vector<String>();

	/**
	 * LoginParameters are static, so demo mode would otherwise carry over into the next test's
	 * start.
	 */
	@After
	public void leaveDemoMode() {
		LoginParameters.setDemoModeRequired(false);
		LoginParameters.setDemoModeListener(null);
		LoginParameters.setDemoData(null);
	}

	// The launcher's metadata

	@Test
	public void launcherMetadataFillsTheMetaTablesAndTheApplicationDatabase() throws Exception {
		loggedIn();
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		// The metadata comes from the launcher's assets as deployed at login; TASK supports
		// attachments, which is why a TASK_ATTACHMENT table exists.
		assertEquals("TASK", applicationManager.getBusinessEntitiesMeta()[0].getBeName());
		assertTrue(applicationManager.isAttachmentSupported("TASK"));
		assertEquals("TASK_HEADER", applicationManager.getHeaderStructureMeta("TASK").getStructName());
		assertEquals(3, applicationManager.getStructureMetas("TASK").length);
		assertArrayEquals(new String[] {"TASK_NO", "STEP_NO"}, applicationManager.getGIDFields("TASK_ITEM"));
		assertEquals("INTEGER", applicationManager.getFieldMeta("TASK_ITEM", "STEP_NO").getSqlType());
		assertEquals("1.0", applicationManager.getApplicationMeta().getVersion());
		// The schema holds the three structure tables and a GID index for the header and the item,
		// listed by name.
		assertEquals("TASK_ATTACHMENT,TASK_HEADER,TASK_HEADER_GID_INDEX,TASK_ITEM,TASK_ITEM_GID_INDEX", schema());
	}

	@Test
	public void jsonMetadataIsDeployedAsTheXml() throws Exception {
		Intent next = start();
		// Set after start() and before the login, so this JSON is what the login deploys instead
		// of the launcher's XML.
		LoginParameters.setMetaDataJson("{\"name\":\"TASKS\",\"description\":\"Tasks\",\"version\":\"2.0\","
				+ "\"NOTE\":{\"description\":\"Note\",\"NOTE_HEADER\":{\"header\":true,\"description\":\"Note\",\"className\":\"com.example.NOTE_HEADER\","
				+ "\"fields\":[{\"name\":\"NOTE_NO\",\"sqlType\":\"TEXT\",\"isGid\":true,\"mandatory\":true},{\"name\":\"PAGES\",\"sqlType\":\"INTEGER\"}]}},"
				+ "\"Index\":[{\"name\":\"NOTE_PAGES\",\"tableName\":\"NOTE_HEADER\",\"Fields\":[\"PAGES\"]}]}");
		logIn(next);
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		assertEquals("NOTE", applicationManager.getBusinessEntitiesMeta()[0].getBeName());
		assertFalse(applicationManager.isAttachmentSupported("NOTE"));
		assertArrayEquals(new String[] {"NOTE_NO"}, applicationManager.getGIDFields("NOTE_HEADER"));
		assertEquals("2.0", applicationManager.getApplicationMeta().getVersion());
		// NOTE_PAGES comes from the JSON's Index section; there is no attachment table because
		// NOTE does not support attachments.
		assertEquals("NOTE_HEADER,NOTE_HEADER_GID_INDEX,NOTE_PAGES", schema());
	}

	// Data through IDataManager on the phone

	@Test
	public void dataIsWrittenAndReadThroughTheDataManager() throws Exception {
		loggedIn();
		IDataManager data = ApplicationManager.getInstance().getDataManager();
		StartActivity.TASK_HEADER paint = header("T1", "Paint");
		data.insert(paint);
		data.insert(item(paint, 1, "Sand"));
		data.insert(item(paint, 2, "Prime"));
		StartActivity.TASK_HEADER clean = header("T2", "Clean");
		data.insert(clean);
		data.insert(item(clean, 1, "Sweep"));

		// This excludes Sweep and sorts by STEP_NO descending, so Prime (step 2) comes before Sand
		// (step 1). The INTEGER field reads back as a Long.
		IDataStructure[] steps = data.get("TASK_ITEM", "TEXT <> 'Sweep'", new String[] {"STEP_NO"}, IDataManager.ORDER_TYPE.DESC);
		assertEquals(2L, steps[0].getField("STEP_NO"));
		assertEquals("Sand", steps[1].getField("TEXT"));
		assertTrue(steps[0] instanceof StartActivity.TASK_ITEM);
		assertEquals(2, data.getChildren("TASK_ITEM", paint).length);
		// The children are keyed by the child structure's name.
		Hashtable<String, IDataStructure[]> children = data.getAllChildren(clean);
		assertEquals("[TASK_ITEM]", children.keySet().toString());
		assertEquals("Sweep", children.get("TASK_ITEM")[0].getField("TEXT"));

		paint.setField("TITLE", "Paint the door");
		data.update(paint);
		assertEquals("Paint the door", data.get("TASK_HEADER", "TASK_NO = 'T1'", StartActivity.TASK_HEADER.class)[0].getField("TITLE"));

		// Deleting the header also removes its two items, so one task and one item remain.
		data.delete(paint);
		assertEquals(1, data.count("TASK_HEADER", null));
		assertEquals(1, data.count("TASK_ITEM", null));
	}

	@Test
	public void theGidFindsTheRowOfTheSameKeyAndMayNotBeTakenTwice() throws Exception {
		loggedIn();
		IDataManager data = ApplicationManager.getInstance().getDataManager();
		StartActivity.TASK_HEADER paint = header("T1", "Paint");
		data.insert(paint);

		StartActivity.TASK_HEADER again = header("T1", "Paint again");
		// The lookup matches by GID (TASK_NO) and ignores the differing title; T9 matches nothing.
		assertEquals(paint.getLid(), data.checkDuplicateGID(again).getLid());
		assertEquals("Paint", data.getBasedOnGID(again).getField("TITLE"));
		assertNull(data.checkDuplicateGID(header("T9", "Other")));
		try {
			data.insert(again);
			fail("the same GID was inserted twice");
		} catch (DBException expected) {
		}
		// The refused insert is also recorded as one FAILURE info message in the framework
		// database.
		assertEquals(1, FrameworkManager.getInstance().getDataManager().count("INFO_MESSAGE", "CATEGORY = 'FAILURE'"));

		// With the LID of the stored row, the call updates that row and adds none.
		again.setLid(paint.getLid());
		data.insertOrUpdateBasedOnGID(again);
		assertEquals(1, data.count("TASK_HEADER", null));
		assertEquals("Paint again", data.getBasedOnGID(paint).getField("TITLE"));
	}

	@Test
	public void aRollbackToASavepointUndoesOnlyWhatCameAfterIt() throws Exception {
		loggedIn();
		IDataManager data = ApplicationManager.getInstance().getDataManager();
		// Two separate names, so the inner savepoint can be rolled back on its own.
		String outer = Utils.getSavePointName();
		String inner = Utils.getSavePointName();
		data.createSavepoint(outer);
		data.insert(header("T1", "Kept"));
		data.createSavepoint(inner);
		data.insert(header("T2", "Undone"));
		// The rollback undoes only T2. Releasing both savepoints afterwards keeps T1.
		data.rollbackToSavepoint(inner);
		data.releaseSavepoint(inner);
		data.releaseSavepoint(outer);
		assertEquals(1, data.count("TASK_HEADER", null));
		assertEquals(1, data.count("TASK_HEADER", "TITLE = 'Kept'"));
	}

	@Test
	public void jsonVariantsOfTheHtml5FlagWriteAndReadRowsAsJson() throws Exception {
		loggedIn();
		// The JSON variants are used with the HTML5 application type set first.
		RuntimeEngine.getInstance().setApplicationTypeAsHTML5();
		IDataManager data = ApplicationManager.getInstance().getDataManager();
		data.insertJSON("TASK_HEADER", new JSONObject("{\"LID\":\"H1\",\"TASK_NO\":\"T1\",\"TITLE\":\"Paint\"}"));
		// STEP_NO is accepted both as the text "1" and as the number 2.
		data.insertJSON("TASK_ITEM", new JSONObject("{\"FID\":\"H1\",\"TASK_NO\":\"T1\",\"STEP_NO\":\"1\",\"TEXT\":\"Sand\"}"));
		data.insertJSON("TASK_ITEM", new JSONObject("{\"FID\":\"H1\",\"TASK_NO\":\"T1\",\"STEP_NO\":2,\"TEXT\":\"Prime\"}"));
		// The GID TASK_NO T1 with STEP_NO 1 matches the first item, so it is updated, not added.
		data.insertOrUpdateBasedOnGIDJSON("TASK_ITEM", new JSONObject("{\"FID\":\"H1\",\"TASK_NO\":\"T1\",\"STEP_NO\":1,\"TEXT\":\"Sand well\"}"));
		data.updateJSON("TASK_ITEM", new JSONObject("{\"TEXT\":\"Prime twice\"}"), "STEP_NO = 2");

		JSONObject header = data.getJSON("TASK_HEADER", null).getJSONObject(0);
		assertEquals("Paint", header.getString("TITLE"));
		// OBJECT_STATUS is returned as its ordinal, and an unset column as JSONObject.NULL.
		assertEquals(IDataStructure.OBJECT_STATUS.ADD.ordinal(), header.getInt("OBJECT_STATUS"));
		assertEquals(JSONObject.NULL, header.get("HAS_CONFLICT"));
		assertEquals("Sand well", data.getJSON("TASK_ITEM", "STEP_NO = 1").getJSONObject(0).getString("TEXT"));
		// The INTEGER column reads back as a Long whatever form it was given in.
		assertEquals(2L, data.getJSON("TASK_ITEM", "TEXT = 'Prime twice'").getJSONObject(0).get("STEP_NO"));
		// A JSDataStructure with just a LID is enough to act as the parent for the child lookups.
		JSDataStructure parent = new JSDataStructure("TASK_HEADER", true);
		parent.setLid("H1");
		assertEquals(2, data.getChildren("TASK_ITEM", parent).length());
		assertEquals(2, data.getAllChildren(parent).get("TASK_ITEM").length());
		parent.setLid("H9");
		assertTrue(data.getAllChildren(parent).isEmpty());
	}

	@Test
	public void theApplicationDatabaseIsBackedUpRestoredAndDeleted() throws Exception {
		loggedIn();
		IDataManager data = ApplicationManager.getInstance().getDataManager();
		StartActivity.TASK_HEADER paint = header("T1", "Paint");
		// The statuses are set so the restore can be seen to keep them along with the LID.
		paint.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
		paint.setSyncStatus(IDataStructure.SYNC_STATUS.SENT);
		data.insert(paint);
		data.insert(item(paint, 1, "Sand"));
		assertTrue(DatabaseHelper.backupAppDB());
		assertTrue(DatabaseHelper.isBackupAppDBExists());

		// Deleting the header table removes the items as well.
		data.delete("TASK_HEADER");
		assertEquals(0, data.count("TASK_ITEM", null));
		new DatabaseRestore(DatabaseRestore.DB_TYPE.APP_DB, 1, FrameworkHelper.getUniqueId()).restoreData();
		// The restored header is found by GID and keeps its original LID, statuses and child item.
		IDataStructure restored = data.getBasedOnGID(paint);
		assertEquals(paint.getLid(), restored.getLid());
		assertEquals(IDataStructure.OBJECT_STATUS.GLOBAL, restored.getObjectStatus());
		assertEquals(IDataStructure.SYNC_STATUS.SENT, restored.getSyncStatus());
		assertEquals("Sand", data.getChildren("TASK_ITEM", restored)[0].getField("TEXT"));

		assertTrue(DatabaseHelper.deleteBackupAppDB());
		assertFalse(DatabaseHelper.isBackupAppDBExists());
		// The database is closed before its files are deleted.
		ApplicationManager.getInstance().closeDB();
		// With false, only the application database file goes; the framework database file stays.
		DatabaseHelper.deleteDatabases(false);
		assertFalse(PathManager.getInstance().isAppDatabaseFileExists());
		assertTrue(new File(PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.FW_DB_FILE)).exists());
	}

	// Demo mode

	@Test
	public void demoChosenOnTheFirstStartRunsOnTheDemoDataWithoutAServerFromThenOn() throws Exception {
		// The server is stopped so any contact with it during demo mode would fail.
		server.stop();
		demoChosen(DEMO_DATA);
		// Choosing demo calls initializeApplication once, and the demo rows are stored as GLOBAL.
		assertEquals("[initializeApplication]", demoCalls.toString());
		assertTrue(ApplicationManager.getInstance().isInDemoMode());

		IDataStructure header = ApplicationManager.getInstance().getDataManager().get("TASK_HEADER")[0];
		assertEquals(IDataStructure.OBJECT_STATUS.GLOBAL, header.getObjectStatus());
		final ISyncResponse[] answer = new ISyncResponse[1];
		SyncEngine.getInstance().submitInSyncMode(SyncConstants.MESSAGE_REQUEST_TYPE.RQST, header, null, "PA_GET_TASK", true,
				response -> answer[0] = response);
		// answer[0] is read right after the call without waiting, so in demo mode the callback has
		// already run from the demo data when the call returns.
		Hashtable<IDataStructure, Vector<IDataStructure>> task = ((SyncBEResponse) answer[0]).getDataBEs().get("TASK");
		assertEquals("D1", task.keySet().iterator().next().getField("TASK_NO"));
		assertEquals(2, task.get(header).size());

		FrameworkHelper.shutdown();
		// On the next start the launcher opens no screen, and the listener is told the app started
		// in demo mode.
		assertNull(start());
		assertEquals("[initializeApplication, applicationStartedInDemoMode]", demoCalls.toString());
		assertTrue(SyncEngine.getInstance().getIsInDemoMode());
	}

	@Test
	public void demoDataThatCannotBeStoredLeavesNoRows() throws Exception {
		demoChosen(DEMO_DATA.replace("<F n=\"STEP_NO\">2</F>", "<F n=\"STEP_NO\">1</F>"));
		// With the duplicate item GID no row stays, not even the header, and the listener gets no
		// call.
		assertEquals(0, ApplicationManager.getInstance().getDataManager().count("TASK_HEADER", null));
		assertEquals("[]", demoCalls.toString());
	}

	@Test
	public void setupLeavesDemoModeForTheNormalLogin() throws Exception {
		DemoModeSelectionActivity choice = demoChoice(DEMO_DATA);
		((View) ReflectionHelpers.getField(choice, "normalModeButton")).performClick();
		// The normal button finishes the choice, opens the login screen and clears the demo
		// parameters.
		assertTrue(choice.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted());
		assertFalse(LoginParameters.isDemoModeRequired());
		assertNull(LoginParameters.getDemoModeListener());
	}

	// Restart and locations

	@Test
	public void aScreenOfAKilledProcessRestartsFromTheLauncher() throws Exception {
		loggedIn();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// While the framework runs the screen is runnable and stays open.
		assertTrue(ApplicationManager.isRunnable(screen, StartActivity.class));
		assertFalse(screen.isFinishing());

		FrameworkHelper.shutdown();
		// After the shutdown the check fails, finishes the screen and starts the launcher in a new
		// task; the launcher then opens the local login because JOHN logged in before.
		assertFalse(ApplicationManager.isRunnable(screen, StartActivity.class));
		assertTrue(screen.isFinishing());
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Robolectric.buildActivity(StartActivity.class, restart).setup();
		assertEquals(LoginLocalActivity.class.getName(), nextStarted());
	}

	@Test
	public void locationsAreTrackedAsTheFrameworkSettingsSayWhenTheSyncEngineStarts() throws Exception {
		loggedIn();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Tracking is off after the first login, so no location listener is registered.
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
		FrameworkSettingsManager.getInstance().setLocationTracking("YES");
		FrameworkSettingsManager.getInstance().setLocationTrackingInterval("1");
		FrameworkSettingsManager.getInstance().setLocationTrackingDays("1,2,3,4,5,6,7");
		localLogin();
		// The settings ask for tracking, but without the location permission no listener is
		// registered.
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		localLogin();
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		fix(locations, 48.1, 11.5);
		// The fix is stored, and its latitude is matched as text.
		assertEquals(1, FrameworkManager.getInstance().getDataManager().count("LOCATION_TRACKING", "LATITUDE = '48.1'"));

		FrameworkSettingsManager.getInstance().setLocationTrackingStart("24:00");
		localLogin();
		// With the start at 24:00 the GPS listener is still registered, yet the second fix adds no
		// row, so the total stays 1.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		fix(locations, 50.0, 8.0);
		assertEquals(1, FrameworkManager.getInstance().getDataManager().count("LOCATION_TRACKING", null));
	}

	/**
	 * Same as firstLogin, but it starts from the given intent and waits until Home has been
	 * opened.
	 */
	private void logIn(Intent next) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.urlEditText)).setText(url());
		((EditText) login.findViewById(R.id.companyEditText)).setText("acme");
		((EditText) login.findViewById(R.id.usernameEditText)).setText("john");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret");
		login.findViewById(R.id.login).performClick();
		idleUntil(() -> login.isFinishing());
		nextStarted();
	}

	/** The framework is shut down as at the end of the process and JOHN logs in again with the local password. */
	private void localLogin() throws Exception {
		// Shut down first so the launcher treats this as a fresh process and offers the local
		// login.
		FrameworkHelper.shutdown();
		LoginLocalActivity local = Robolectric.buildActivity(LoginLocalActivity.class, start()).setup().get();
		((EditText) local.findViewById(R.id.passwordEditText)).setText("secret");
		local.findViewById(R.id.login).performClick();
		// One idle is enough for the local login to start Home.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Home.class.getName(), nextStarted());
	}

	private DemoModeSelectionActivity demoChoice(String demoData) {
		LoginParameters.setDemoModeRequired(true);
		LoginParameters.setDemoData(demoData);
		LoginParameters.setDemoModeListener((DemoModeListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {DemoModeListener.class}, (proxy, method, arguments) -> demoCalls.add(method.getName())));
		// With demo mode required, the launcher opens the choice screen before any login.
		Intent next = start();
		assertEquals(DemoModeSelectionActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DemoModeSelectionActivity.class, next).setup().get();
	}

	/** "Demo" on the choice screen (its buttons are built in code, without ids); the data loads in the background. */
	private void demoChosen(String demoData) throws Exception {
		final DemoModeSelectionActivity choice = demoChoice(demoData);
		((View) ReflectionHelpers.getField(choice, "demoModeButton")).performClick();
		idleUntil(() -> choice.isFinishing());
	}

	/** The tables and indexes of the application database, by name. */
	private static String schema() throws DBException {
		// Internal SQLite tables and android_metadata are left out; the subquery sorts the names
		// before they are joined with commas.
		Cursor cursor = ApplicationManager.getInstance().getDataManager().executeQuery("SELECT group_concat(name) FROM (SELECT name FROM sqlite_master"
				+ " WHERE name NOT LIKE 'sqlite%' AND name <> 'android_metadata' ORDER BY name)");
		cursor.moveToFirst();
		String names = cursor.getString(0);
		cursor.close();
		return names;
	}

	private static StartActivity.TASK_HEADER header(String number, String title) throws DBException {
		StartActivity.TASK_HEADER header = new StartActivity.TASK_HEADER();
		header.setField("TASK_NO", number);
		header.setField("TITLE", title);
		return header;
	}

	private static StartActivity.TASK_ITEM item(IDataStructure header, long step, String text) throws DBException {
		StartActivity.TASK_ITEM item = new StartActivity.TASK_ITEM();
		item.setFid(header.getLid());
		// Copying TASK_NO ties the item's GID to its header's task number.
		item.setField("TASK_NO", header.getField("TASK_NO"));
		item.setField("STEP_NO", step);
		item.setField("TEXT", text);
		return item;
	}

	private static void fix(LocationManager locations, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(locations).simulateLocation(location);
		// The main looper is run so the registered listener gets the location before the test
		// counts rows.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
