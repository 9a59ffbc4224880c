/*
 * Hosts the notes list screen and hands nearly all of its work to a NotesController. onCreate
 * reads an optional tab name, builds the controller with four callbacks that lead back into this
 * activity (screen size, open a note, open one note by id, open an element), then hands it the tab
 * host, scroll views, list, vertical pager and layouts. Messages, configuration changes and resume
 * are forwarded to the controller, and a warning is logged whenever it is missing. openNote
 * chooses between a toast for unsupported formats, an external view intent for link notes and
 * OneNoteActivity for every other note.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import adapter.NoteDetails;

import logging.Logger;

import model.ElementCodec;

import listeners.ElementClickListener;
import app.drafts.PointProvider;

import marks.NotesController;

import app.ui.BundleUtils;
import app.ui.LogUtils;

import app.util.StringUtils;

import ru.talvovan.app_288000054410.utils.VerticalViewPager;

public class NotesActivity extends BaseActivity implements View.OnClickListener {
	private NotesController notesController = null;
	/**
	 * Tab name from the start bundle, "" when the extra is absent and null when there is no start
	 * bundle at all; saveState stores it under the same "tab_name" key.
	 */
	private String tabName;
	
	/**
	 * This is static so other screens can name the tab without an instance; getScreenKey returns the
	 * same value.
	 */
	public static String getAllNotesTabName() {
		return "all_notes";
	}
	
	/**
	 * A null note does nothing. The supported check runs first, so a type and subtype pair that is
	 * unsupported never reaches the link branch and only shows the toast.
	 */
	private void openNote(NoteDetails note) {
		if (note != null) {
			String message = "";
			final int type = note.type;
			final int subtype = note.subtype;
			if (!NoteDetails.isSupported(type, subtype)) {
				message = "Формат " + NoteDetails.typeName(type) + " не поддерживается";
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else 
			if (NoteDetails.isLink(type, subtype)) {
				try {
					// The note's URL is normalized first and then given a scheme before it is
					// parsed into the ACTION_VIEW intent; any exception on this path, including
					// one from startActivitySafely, is logged and reported in a toast that quotes
					// the raw, unnormalized URL.
					final String url = StringUtils.ensureScheme(StringUtils.normalizeUrl(NoteDetails.noteUrl(note.noteId)));
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivitySafely(this, intent, "na:note_url>" + url);
				} catch (Exception e) {
					LogUtils.logException(e);
					message = "Не удалось открыть ссылку \"" + NoteDetails.noteUrl(note.noteId) + "\"";
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				openOneNote(note.noteId);
			}
		}
	}
	
	@Override
	public String getScreenKey() {
		return getAllNotesTabName();
	}
	
	@Override
	public void updateTitle() {
		super.updateTitle();
		setActionBarTitle(StringUtils.getString(this, R.string.action_notes_name));
		refreshActionBar();
	}
	
	public void openOneNote(int noteId) {
		// Negative ids are ignored; otherwise the id travels in the intent under "note_id", and
		// the string passed to startActivitySafely includes the id.
		if (noteId >= 0) {
			final Intent intent = new Intent(this, OneNoteActivity.class);
			BundleUtils.putInt(intent, "note_id", noteId);
			startActivitySafely(this, intent, "na:showOneNote>" + noteId);
		}
	}
	
	@Override
	public boolean handleMessage(Message message) {
		// Base handling comes first; after that the controller's answer is returned, and with no
		// controller the message is reported as unhandled once a warning is logged.
		if (super.handleMessage(message)) {
			return true;
		}
		if (notesController != null) {
			return notesController.handleMessage(message);
		}
		Logger.warn("oldNotesRepresentationController", "handleMessage");
		return false;
	}
	
	@Override
	public void onClick(View view) {
	}
	
	@Override
	public void onConfigurationChanged(final Configuration configuration) {
		super.onConfigurationChanged(configuration);
		if (notesController != null) {
			notesController.onConfigurationChanged(configuration);
		} else {
			Logger.warn("oldNotesRepresentationController", "onConfigurationChanged");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final LayoutInflater inflater = getInflater(this);
		
		final View notesListLayout = inflater.inflate(R.layout.activity_noteslist, null);
		setContentView(notesListLayout);
		
		Bundle extrasBundle = null;
		extrasBundle = getStartBundle(savedInstanceState);
		if (extrasBundle != null) {
			// Without a start bundle this line is skipped and tabName stays null, which saveState
			// turns into "" through StringUtils.orDefault.
			this.tabName = BundleUtils.getString(extrasBundle, "tab_name", "");
		}
		
		// Each callback only forwards to this instance through NotesActivity.this, so the
		// controller reaches the screen size and the open methods through these objects alone.
		this.notesController = new NotesController(this,
				new PointProvider() {
					@Override
					public Point getPoint() {
						return NotesActivity.this.getScreenSize();
					}
				},
				new NotesController.OpenNoteCallback() {
					@Override
					public void openNote(NoteDetails note) {
				    	NotesActivity.this.openNote(note);
					}
				},
				new NotesController.OpenOneNoteCallback() {
					@Override
					public void openOneNote(int noteId) {
						NotesActivity.this.openOneNote(noteId);
					}
				},
				new ElementClickListener() {
					@Override
					public void onElementClick(ElementCodec element, int resId) {
				    	NotesActivity.this.openElement(element, resId);
					}
				});
		
		final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) notesListLayout.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
		final TabHost tabHost = (TabHost) notesListLayout.findViewById(R.id.notesTabHost);
		
		final LinearLayout tabsLayout = (LinearLayout) notesListLayout.findViewById(R.id.noteDesktopsTabsLayout);
		final HorizontalScrollView tabsScrollView = (HorizontalScrollView) notesListLayout.findViewById(R.id.noteDesktopsTabsScrollView);
		final ListView listView = (ListView) notesListLayout.findViewById(R.id.notesDesktopListView);
		
		final LinearLayout desktopsLayout = (LinearLayout) notesListLayout.findViewById(R.id.notesDesktopLayout);
		final LinearLayout dotsLayout = (LinearLayout) notesListLayout.findViewById(R.id.notesDesktopDotsLayout);
		
		final ViewPager2 verticalViewPager = (ViewPager2) notesListLayout.findViewById(R.id.sectorsViewPager);
		// The ViewPager2 is set up by VerticalViewPager.setup before setupViews receives it along
		// with the other views.
		VerticalViewPager.setup(verticalViewPager);
		
		this.notesController.setupViews(tabHost, tabsLayout, tabsScrollView, listView, horizontalScrollView, verticalViewPager, desktopsLayout, dotsLayout);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// resume is forwarded on every resume, including the first one right after onCreate.
		if (this.notesController != null) {
			this.notesController.resume();
		} else {
			Logger.warn("oldNotesRepresentationController", "onResume");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void saveState(Bundle savedInstanceState) {
		// A null bundle is ignored, and any exception while writing the tab name is caught.
		if (savedInstanceState == null) {
			return;
		}
		try {
			BundleUtils.putString(savedInstanceState, "tab_name", StringUtils.orDefault(this.tabName, ""));
		} catch (Exception e) {
		}
	}
	
	@Override
	public void finishActivity() {
		// Closes this activity with finish.
		finish();
	}
	
	@Override
	public String getDebugInfo() {
		return "NotesActivity";
	}
	
}
