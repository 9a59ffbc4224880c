/*
 * Shows the stored history rows of one note in a list whose rows can be expanded and collapsed.
 * onCreate reads the note id from the start bundle, builds the note's details through loadNote,
 * attaches a NoteArchiveAdapter to the shared noteItems list and fills that list with loadNotes. A
 * later message with what 3 and arg1 -10 that matches the current note's element refreshes both
 * the title and the rows. saveState writes the id back under the same "note_id" key that onCreate
 * reads.
 */
package ru.talvovan.app_288000054410;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.NoteArchiveAdapter;
import adapter.NoteDetails;
import app.adapter.NoteItem;

import app.db.DatabaseHelper;
import app.db.ElementRepository;

import model.ElementCodec;
import app.elements.ElementFactory;
import app.elements.Element;

import app.ui.BundleUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Id of the note whose history is shown; it stays -1 when the start bundle has no "note_id",
	 * and loadNote then returns null.
	 */
	private int noteId;
	
	private NoteDetails currentNote = null;
	private NoteArchiveAdapter noteAdapter = null;
	/**
	 * Single list object shared with the adapter from onCreate on; loadNotes replaces its contents
	 * in place instead of assigning a new list, so the adapter always reads this same object.
	 */
	private List<NoteItem> noteItems = new ArrayList<NoteItem>();
	
	/**
	 * Builds a new list, then swaps it into noteItems inside runOnUi, so the list the adapter
	 * wraps only changes within that runnable.
	 */
	private void loadNotes() {
		final List<NoteItem> items = new ArrayList<NoteItem>();
		final ElementRepository.Query query = ElementRepository.NoteArchive.forNote(noteId);
		Cursor cursor = null;
		
		try {
			cursor = DatabaseHelper.query(query);
			// A null or empty cursor skips the loop, so items stays empty and the posted swap
			// clears the list on screen.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					// Column indexes 1, 6 and 8 follow the select list of
					// ElementRepository.NoteArchive.forNote; reordering that query shifts them.
					final int serId = cursor.getInt(1);
					final String date = cursor.getString(6);
					final String message = cursor.getString(8);
					items.add(new NoteItem(serId, date, message));
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed in finally even when a read throws; the null check covers a
			// query that returned no cursor.
			if (cursor != null) {
				cursor.close();
			}
		}
		runOnUi(this, new Runnable() {
			@Override
			public void run() {
				noteItems.clear();
				noteItems.addAll(items);
				// The null check lets the swap go through even when no adapter has been built yet.
				if (noteAdapter != null) {
					noteAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void updateTitle() {
		super.updateTitle();
		// Without a loaded note the base title is kept; otherwise the fixed prefix plus the note's
		// title goes through StringUtils.wrapText with "<~>" and 20 before being set.
		if (currentNote != null) {
			final String title = "История изменений " + currentNote.title;
			setActionBarTitle(StringUtils.wrapText(title, "<~>", 20));
		} 
		refreshActionBar();
	}
	
	/**
	 * A negative id, such as the -1 default, gives null; otherwise the element from
	 * ElementFactory.create with the id and -10 is cast to Element.Note and its type, subtype and
	 * title are copied into a new NoteDetails.
	 */
	public NoteDetails loadNote(int preferredNoteId) {
		NoteDetails result = null;
		if (preferredNoteId >= 0) {
			final Element.Note dbElement = (Element.Note) ElementFactory.create(preferredNoteId, -10);
			result = new NoteDetails(
					preferredNoteId,
					dbElement.type,
					dbElement.subtype,
					dbElement.title);
		}
		return result;
	}
	
	@Override
	public boolean handleMessage(Message message) {
		// Messages the base activity consumes end here; for all others result is never set, so
		// this method reports them as unhandled even after reacting.
		if (super.handleMessage(message)) {
			return true;
		}
		boolean result = false;
		if (message.what == 3) {
			// Each condition guards the next: the note, its element and the message object must
			// all exist before ElementCodec.isSameElement compares them, so messages about other
			// elements are ignored.
			if (message.arg1 == -10 && 
					currentNote != null && 
					currentNote.element != null && 
					message.obj != null && 
					ElementCodec.isSameElement(message.obj, currentNote.element)) {
				updateTitle();
				loadNotes();
			}
		}
		return result;
	}
	
	@Override
	public void onClick(View view) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final LayoutInflater inflater = getInflater(this);
		
		final View oneNoteLayout = inflater.inflate(R.layout.activity_note_archive, null);
		setContentView(oneNoteLayout);
		
		// noteId is reset here before the extras are read, so a missing extra leaves it at -1.
		noteId = -1;
		Bundle extrasBundle = null;
		extrasBundle = getStartBundle(savedInstanceState);
		if (extrasBundle != null) {
			noteId = BundleUtils.getInt(extrasBundle, "note_id", -1);
		}
		// currentNote stays null for a negative noteId, a case that updateTitle, handleMessage and
		// getDebugInfo all check for.
		currentNote = loadNote(noteId);
		
		noteAdapter = new NoteArchiveAdapter(this, noteItems, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only ImageView clicks toggle a row; the handler climbs two parents from the icon
				// to reach the row and then looks up its content layout there.
				if (view instanceof ImageView) {
					View parent = (View) view.getParent();
					if (parent != null) {
						parent = (View) parent.getParent();
					}
					if (parent != null) {
						final LinearLayout layout = (LinearLayout) parent.findViewById(R.id.noteArchiveItemContentLayout);
						if (layout != null) {
							final int visibility = layout.getVisibility();
							final boolean visible = visibility == View.VISIBLE;
							
							// If the content is visible, the icon becomes the "_right" drawable
							// and the content is set to GONE; if it is hidden, the icon becomes
							// "_down" and the content VISIBLE.
							final String resourceID = "@drawable;vmg_contact_group" + (visible ? "_right" : "_down");
							
							// The icon gets half the screen width and half the screen height, e.g.
							// a 1080 by 1920 screen gives 540 by 960, with the fractions cut off
							// by the int cast.
							final int w = (int)(ResourceUtils.getScreenSize().width * 0.5f);
							final int h = (int)(ResourceUtils.getScreenSize().height * 0.5f);
							
							final ImageView imageView = (ImageView) view;
							ViewUtils.setViewSize(imageView, w, h);
							imageView.setImageDrawable(ResourceUtils.getDrawable(resourceID));
							
							layout.setVisibility(visible ? View.GONE : View.VISIBLE);
						}
					}
				}
			}
		});
		((ListView) oneNoteLayout.findViewById(R.id.noteArchiveListView)).setAdapter(noteAdapter);
		
		loadNotes();
	}
	
	@Override
	public void saveState(Bundle savedInstanceState) {
		// A null bundle is ignored, and any exception while writing the id is caught, so saving
		// cannot throw from here.
		if (savedInstanceState == null) {
			return;
		}
		try {
			BundleUtils.putInt(savedInstanceState, "note_id", noteId);
		} catch (Exception e) {
		}
	}
	
	@Override
	public String getDebugInfo() {
		// The debug text falls back to "no_info" when no note is loaded.
		String currentNoteStr = "no_info";
		if (currentNote != null) {
			currentNoteStr = currentNote.describe();
		}
		return String.format("NoteArchiveActivity>%s", 
				currentNoteStr);
	}
}
