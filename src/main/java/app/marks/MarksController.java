/*
 * Drives a screen that lists the user's marks from the local database. It shows them either
 * grouped in an expandable list or as a flat, sorted list, and supports filtering by type, state
 * and favourites plus incremental text search. Filter and search actions update `viewMode` and the
 * filter fields, then call `reloadMarks`. That starts a `MarksLoader`, which reads those fields in
 * the background, builds private lists, and on completion copies them into the shared `marks` or
 * `groups` lists and updates the empty-state views. Text search instead goes through a
 * `SearchLoader` whose results arrive as messages in `handleMessage` and are merged into `marks`.
 * The constructor only stores settings: `bindViews` must run before anything that touches views,
 * because it calls `initViews`, which wires every listener and applies the pending view mode.
 */
package app.marks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.FilterAdapter;
import app.adapter.FilterItem;
import app.adapter.Mark;
import app.adapter.MarkGroup;
import app.adapter.MarkGroupAdapter;
import app.adapter.MarkListAdapter;
import app.adapter.TextBadge;

import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import app.ui.BundleUtils;
import app.ui.ListStyler;
import app.ui.LogUtils;
import app.ui.PopupMenu;
import app.ui.PreferenceUtils;
import app.ui.AlarmIndicator;
import app.ui.ResourceUtils;
import app.ui.RowMapper;
import app.ui.SearchLoader;
import app.ui.Task;
import app.ui.TaskTracker;
import app.ui.ViewUtils;

import app.base.GroupUtils;
import app.forums.MarksBaseFragment;
import app.db.DatabaseHelper;
import app.db.ElementRepository;
import model.ElementCodec;
import utils.BitmapLoader;
import app.elements.ElementFactory;
import app.store.MarksStore;
import logging.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.GlobalSearchActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.DialogInfo;

/**
 * Holds references to every view of the marks screen, all handed in through `bindViews`.
 * `viewMode` 0 is the flat list and 1 is the grouped list; any other value leaves both adapters
 * idle.
 */
public class MarksController {
	/**
	 * Comes from the constructor's `isNoFilter` argument. When true and at least one active mark
	 * exists, `initViews` preselects state entry 2 instead of the stored `stateFilter`.
	 */
	private boolean autoSelectMarks = false;
	private BaseActivity activity;
	private MarksBaseFragment progressHost;
	private LinearLayout groupProgressRow;
	private LinearLayout listContainer;
	private LinearLayout loadingRow;
	private ImageView loadingIcon;
	private LinearLayout emptyHintRow;
	private LinearLayout reminderBanner;
	private TextView emptyText;
	private TextView reminderText;
	private TextView reminderDismissText;
	private LinearLayout listHeaderRow;
	private LinearLayout headerLayout;
	private TextView headerTitle;
	private ImageView headerIcon;
	private RelativeLayout rootLayout;
	private LinearLayout searchPanel;
	private TextView counterText;
	private LinearLayout searchRow;
	private LinearLayout extraRow;
	private ImageView extraIcon;
	private ImageView progressIcon;
	private LinearLayout typeFilterRow;
	private LinearLayout stateFilterRow;
	private ImageView typeArrow;
	private ImageView stateArrow;
	private LinearLayout searchClickRow;
	private ImageView searchIcon;
	private ImageView globalSearchButton;
	private Spinner typeSpinner;
	private LinearLayout resetFilterRow;
	private ImageView resetFilterButton;
	private LinearLayout matchCounterRow;
	private TextView matchCounterText;
	private ImageView prevMatchButton;
	private ImageView nextMatchButton;
	private LinearLayout closeRow;
	private ImageView closeButton;
	private Spinner stateSpinner;
	/**
	 * A spinner position, not a mark value: 0 means no type filter, and any other position is
	 * turned into a flag type by `MarksStore.colorAt` inside the loader.
	 */
	private int typeFilter = 0;
	/**
	 * Spinner position of the state filter, matching the three state entries built in `initViews`:
	 * 0 applies no filter, while 1 and 2 select the installed and active checks in the list
	 * loader.
	 */
	private int stateFilter = 0;
	/**
	 * Set around programmatic `typeSpinner.setSelection` calls so the item listener skips
	 * `applyFilter`; the listener clears the flag when it consumes it.
	 */
	private boolean ignoreTypeSelect = false;
	/**
	 * Same role as `ignoreTypeSelect`, for the state spinner.
	 */
	private boolean ignoreStateSelect = false;
	private FilterAdapter typeAdapter;
	private FilterAdapter stateAdapter;
	private ArrayList<FilterItem> typeItems;
	private ArrayList<FilterItem> stateItems;
	private ListView marksList;
	private ExpandableListView marksExpandableList;
	private MarkGroupAdapter expandableAdapter;
	private boolean favoritesOnly = false;
	private ImageView favoritesStar;
	private LinearLayout favoritesRow;
	/**
	 * Backing list of the flat adapter. It is replaced wholesale by the list loader and by search
	 * results, always via `clear` and `addAll`, so the adapter keeps the same list instance.
	 */
	public ArrayList<Mark> marks = new ArrayList<Mark>();
	/**
	 * Backing list of the expandable adapter, refilled by the loader when the grouped mode is
	 * active.
	 */
	public ArrayList<MarkGroup> groups = new ArrayList<MarkGroup>();
	private MarkListAdapter listAdapter;
	private TextBadge markSync;
	/**
	 * Static, so a value set through `setResetPending` is seen by whichever instance next runs
	 * `restoreDefaults`, which consumes it.
	 */
	private static boolean resetPending = false;
	/**
	 * Starts at -1, which matches neither mode, until `setViewMode`, `updateSearchButtons` or the
	 * search code assign 0 or 1.
	 */
	private int viewMode = -1;
	/**
	 * View mode given to the constructor; kept here because the views do not exist yet, and
	 * applied then reset to -1 at the end of `initViews`.
	 */
	private int pendingViewMode = -1;
	/**
	 * Tags produced by `createRequestTag` for each reload; a message with `what` 21 toggles the
	 * loading row only when its tag is in this list.
	 */
	private ArrayList<String> pendingRequests = new ArrayList<String>();
	private EditText searchInput;
	private boolean searchOpen = false;
	/**
	 * Request id of the running text search. Search messages whose `arg1` differs are ignored, so
	 * results of an older query cannot overwrite a newer one; -1 means no search.
	 */
	private int searchRequestId = -1;
	/**
	 * Position in `marks` of the highlighted search match, or -1 when there is none; drives the
	 * counter text and the up/down buttons.
	 */
	private int selectedMatchIndex = -1;
	private SearchLoader searchLoader = null;
	/**
	 * Makes `fixHeaderHeight` do its measuring only once.
	 */
	private boolean headerSized = false;

	public boolean isListMode() {
		return viewMode == 0;
	} // *** isListMode

	public boolean isExpandedMode() {
		return viewMode == 1;
	} // *** isExpandedMode

	private boolean hasActiveFilter() {
		return (typeFilter > 0 || stateFilter > 0 || favoritesOnly);
	} // *** hasActiveFilter

	/**
	 * `updateSearchButtons` runs before the reload because it recomputes `viewMode`, and the
	 * loader decides between list and grouped loading from that field. When the value is
	 * unchanged, nothing happens at all.
	 */
	private void applyFilter(int idx, boolean isTypeFilter) {
		if (setFilterValue(idx, isTypeFilter)) {
			// если фильтр изменился - запускаем поиск
			updateSearchButtons();
			reloadMarks();
		}
	} // *** applyFilter

	/**
	 * A repeated value returns at once. Passing `reloadData` false lets a caller change several
	 * filters and reload a single time.
	 */
	private void setFavoritesOnly(boolean on, boolean reloadData) {
		if (on == favoritesOnly)
			return;
		favoritesOnly = on;
		if (favoritesStar != null) {
			// With the filter on the name is "@drawable;vmg_favorites_star"; with it off
			// "_standard" is appended.
			String drawId = "@drawable;vmg_favorites_star"
					+ (favoritesOnly ? "" : "_standard");
			BackgroundHelper.setBackground(favoritesStar, ResourceUtils.getDrawable(drawId));
		}
		if (reloadData) {
			updateSearchButtons();
			reloadMarks();
		}
	} // *** setFavoritesOnly

	/**
	 * isTypeFilter picks the type filter, otherwise the state filter. Returns false when the value
	 * is unchanged.
	 */
	private boolean setFilterValue(int value, boolean isTypeFilter) {
		if (isTypeFilter) {
			if (typeFilter != value) {
				typeFilter = value;
				return true;
			}
		} else {
			if (stateFilter != value) {
				stateFilter = value;
				return true;
			}
		}
		return false;
	} // *** setFilterValue

	/**
	 * Only hides the search panel view: `searchOpen`, the search request and the input text are
	 * left as they are.
	 */
	private void setViewMode(int mode, boolean reloadData) {
		// режим не изменился - ничего не делаем
		if (viewMode == mode)
			return;
		// недопустимые режимы
		if (mode != 0 && mode != 1)
			return;
		// установка режима
		viewMode = mode;
		boolean isList = isListMode();
		// шапка таблицы - видима только в режиме списка
		if (listHeaderRow != null)
			listHeaderRow.setVisibility(isList ? View.VISIBLE : View.GONE);
		// панель поиска скрываем
		if (searchPanel != null)
			searchPanel.setVisibility(View.GONE);
		// перезагружаем данные если надо
		if (reloadData) {
			reloadMarks();
		}
	} // *** setViewMode

	/**
	 * Both spinner changes are wrapped in the ignore flags so their listeners do not each start a
	 * reload; one `reloadMarks` runs at the end instead.
	 */
	private void resetFilters() {
		boolean typeChanged = setFilterValue(0, true);
		boolean stateChanged = setFilterValue(0, false);
		// `favoritesOnly` is read here before `setFavoritesOnly(false, ...)` clears it, so a
		// favourites-only filter alone still counts as a change.
		boolean changed = (typeChanged || stateChanged || favoritesOnly);

		if (!changed)
			return;
		if (typeChanged) {
			ignoreTypeSelect = true;
			try {
				typeSpinner.setSelection(0);
			} finally {
				ignoreTypeSelect = false;
			}
		}
		if (stateChanged) {
			ignoreStateSelect = true;
			try {
				stateSpinner.setSelection(0);
			} finally {
				ignoreStateSelect = false;
			}
		}
		// Passing false avoids a second reload, since this method reloads itself.
		setFavoritesOnly(false, false);
		updateSearchButtons();
		if (resetFilterButton != null)
			resetFilterButton.setVisibility(View.GONE);
		reloadMarks();
	} // *** resetFilters

	private void closeSearch() {
		setSearchVisible(false);
	}

	private void openSearch() {
		setSearchVisible(true);
	}

	/**
	 * Called once from `bindViews`. `searchPanel`, `searchInput`, both spinners and arrows, the
	 * match and close buttons, `progressIcon`, `globalSearchButton`, `searchClickRow`,
	 * `marksList`, `marksExpandableList`, `emptyHintRow`, `emptyText` and the reminder views are
	 * used without null checks, so they must be bound. Other views such as `headerTitle` or
	 * `favoritesStar` may be null.
	 */
	private void initViews() {
		if (headerTitle != null) {
			ViewUtils.applyFont(headerTitle, activity);
			headerTitle.setIncludeFontPadding(false);
			ViewUtils.setTextSize(headerTitle, AppSettings.getTitleTextSize() * 1.0F);
		}
		if (counterText != null) {
			ViewUtils.applyFont(counterText, activity);
			counterText.setIncludeFontPadding(false);
			// The counter is drawn at five sixths of the configured counter size, for example 18
			// becomes 15.
			ViewUtils.setTextSize(counterText, AppSettings.getCounterTextSize() * 5.0F / 6.0F);
			ViewUtils.applyCounterStyle(counterText, activity);
			counterText.setText("0");
		}
		if (headerLayout != null)
			headerLayout.setVisibility(View.GONE);
		if (loadingRow != null)
			loadingRow.setVisibility(View.GONE);
		BaseActivity.setupPreloader(loadingIcon);
		setTintedDrawable(typeFilterRow, R.drawable.mark_filter);
		setTintedDrawable(stateFilterRow, R.drawable.mark_filter);
		setTintedDrawable(typeArrow,
				R.drawable.vmg_contact_group_down);
		setTintedDrawable(stateArrow,
				R.drawable.vmg_contact_group_down);
		searchPanel.setBackgroundColor(ResourceUtils.getColor(activity,
				R.color.colorSearchPanel));
		setTintedDrawable(prevMatchButton, R.drawable.vmg_search_round_down);
		setTintedDrawable(nextMatchButton, R.drawable.vmg_search_round_up);
		ViewUtils.applyTextColor(searchInput);
		searchInput.setSingleLine(true);

		View.OnClickListener onResetFilters = new View.OnClickListener() {
			public void onClick(View view) {
				if (hasActiveFilter())
					resetFilters();
			}
		};
		if (resetFilterRow != null)
			resetFilterRow.setOnClickListener(onResetFilters);
		if (resetFilterButton != null)
			resetFilterButton.setOnClickListener(onResetFilters);

		typeItems = new ArrayList<FilterItem>();
		// Six type entries, each taken from MarksStore.colorAt(k).
		for (int k = 0; k < 6; k++) {
			int typeValue = MarksStore.colorAt(k);
			String text = ElementMarksController.getIcon(typeValue,
					true);
			typeItems.add(new FilterItem(ElementMarksController
					.getTitle(typeValue), text, false, text, false));
		}

		// Tapping the arrow opens the spinner's dropdown by forwarding a click to it.
		typeArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				typeSpinner.performClick();
			}
		});
		typeAdapter = new FilterAdapter(activity, typeItems, activity);
		typeSpinner.setAdapter(typeAdapter);
		// Only values within the type entries are pushed into the spinner; any other value is kept
		// in typeFilter while the spinner keeps its default position.
		if (typeFilter >= 0 && typeFilter < typeItems.size()) {
			typeSpinner.setSelection(typeFilter);
		}

		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(android.widget.AdapterView<?> av,
							View v, int position, long id) {
						// The filter row background switches to the selected variant whenever a
						// non-zero position is chosen, including programmatic selections.
						setTintedDrawable(
								typeFilterRow,
								position > 0 ? R.drawable.mark_filter_selected
										: R.drawable.mark_filter);
						if (ignoreTypeSelect) {
							ignoreTypeSelect = false;
						} else {
							applyFilter(position, true);
						}
					}

					public void onNothingSelected(
							android.widget.AdapterView<?> parent) {
					}
				});

		// The order of these three entries defines the `stateFilter` values the loader
		// understands, so inserting or reordering entries changes filtering.
		stateItems = new ArrayList<FilterItem>();
		stateItems.add(new FilterItem("Все", ElementMarksController
				.getStatusIcon(false, true), false, ElementMarksController
				.getStatusIcon(false, true), false));
		stateItems.add(new FilterItem("Установлен",
				ElementMarksController.getStatusIcon(true, true),
				false, ElementMarksController.getStatusIcon(true, true), false));
		stateItems.add(new FilterItem("Активен",
				ElementMarksController.getStatusIcon(true, true),
				true, ElementMarksController.getStatusIcon(true,
						true), true));
		stateArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stateSpinner.performClick();
			}
		});
		stateAdapter = new FilterAdapter(activity, stateItems,
				activity);
		stateSpinner.setAdapter(stateAdapter);
		// `stateFilter` is assigned as well as the selection. A later `onItemSelected` for
		// position 2 then finds no change in `setFilterValue` and does not trigger an extra
		// reload.
		if (autoSelectMarks && ElementCodec.getActiveMarkCount() > 0) {
			stateSpinner.setSelection(2, false);
			stateFilter = 2;
		} else {

			if (stateFilter >= 0 && stateFilter <= 2) {
				stateSpinner.setSelection(stateFilter, false);
			}
		}

		stateSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(android.widget.AdapterView<?> av,
							View v, int position, long id) {
						setTintedDrawable(stateFilterRow,
								position > 0 ? R.drawable.mark_filter_selected
										: R.drawable.mark_filter);
						if (ignoreStateSelect) {
							ignoreStateSelect = false;
						} else {
							applyFilter(position, false);
						}
					}

					public void onNothingSelected(
							android.widget.AdapterView<?> parent) {
					}
				});

		// Hands the current input text to `GlobalSearchActivity` through intent extras together
		// with a fixed search type.
		globalSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				final Intent intent = new Intent(activity,
						GlobalSearchActivity.class);

				// получаем искомую строку
				final String searchString = StringUtils.orDefault(
						searchInput.getText().toString(), "");

				// установки в интент (передается в GlobalSearchActivity)
				final int searchType = 3;
				BundleUtils.putInt(intent,
						"global_search_type", searchType);
				BundleUtils.putString(intent,
						"global_search_string",
						searchString);

				// запускаем глобальный поиск
				final String logTitle = "amrc:global_search marks text="
						+ searchString;
				BaseActivity.startActivitySafely(activity, intent, logTitle);
			}
		});

		// The search panel and the progress icon start hidden; `setSearchVisible` and
		// `setProgressSpinning` show them later.
		searchPanel.setVisibility(View.GONE);
		progressIcon.setVisibility(View.GONE);
		searchClickRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSearch();
			}
		});
		// Every edit, including the `setText("")` done by `setSearchVisible`, lands in
		// `runSearch`, so each keystroke restarts or cancels the query.
		searchInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				runSearch();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		searchInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.showKeyboard(activity, searchInput);
			}
		});

		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// Only the IME search action is consumed; other editor actions return false
					// and keep their default handling.
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							runSearch();
							return true;
						}
						return false;
					}
				});

		View.OnClickListener onCloseSearch = new View.OnClickListener() {
			public void onClick(View view) {
				closeSearch();
				updateSearchButtons();
			}
		};
		closeButton.setOnClickListener(onCloseSearch);
		closeRow.setOnClickListener(onCloseSearch);
		nextMatchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveMatch(true);
			}
		});
		prevMatchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveMatch(false);
			}
		});
		// Transcript mode 0 turns off automatic scrolling to the bottom when the data changes,
		// leaving the position under the code's control.
		if (marksList != null) {
			marksList.setTranscriptMode(0);
			marksList.setDivider(null);
			marksList.setScrollbarFadingEnabled(false);
			ListStyler.apply(marksList, activity, true);
		}
		// Shared by the expandable adapter. It needs a `Mark` as the view tag and silently does
		// nothing for a missing tag or a mark without an element.
		View.OnClickListener onMarkClick = new View.OnClickListener() {
			public void onClick(View view) {
				if (view == null)
					return;
				Object tag = view.getTag();
				if (tag == null || !(tag instanceof Mark))
					return;
				final Mark mark = (Mark) tag;
				if (mark.element != null)
					BaseActivity.openElement(activity, mark.element.getId(), mark.element.getType());
			}
		};
		// Builds a popup menu with rename, go-to-folder (only when the mark has a positive
		// `folderId`) and delete. Delete asks for confirmation and calls `MarksStore.deleteMark`
		// only when the dialog result equals 2.
		View.OnClickListener onMarkMenu = new View.OnClickListener() {
			public void onClick(final View anchor) {
				if (anchor == null)
					return;
				Object tagObj = anchor.getTag();
				if (tagObj == null || !(tagObj instanceof Mark))
					return;
				final Mark mark = (Mark) tagObj;
				final ArrayList<PopupMenu.MenuItem2> menuItems = new ArrayList<PopupMenu.MenuItem2>();
				menuItems
						.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty",
								StringUtils
										.getString(R.string.action_mark_change_name),
								new View.OnClickListener() {
									public void onClick(View v) {
										if (mark.element != null) {
											ElementMarksController
													.editMark(
															activity,
															mark,
															mark.element,
															"all_marks_popup:change");
										}
									}
								}));
				if (mark.folderId > 0) {
					menuItems
							.add(new PopupMenu.MenuItem2(
									"@drawable;vmg_empty;vmg_context_menu_open",
									StringUtils
											.getString(R.string.action_mark_go_to_folder),
									new View.OnClickListener() {
										public void onClick(View v) {
											if (mark.element != null) {
												ElementMarksController
														.openMarkFolder(
																activity,
																mark);
											}
										}
									}));
				}
				menuItems
						.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty;vmg_context_menu_delete",
								StringUtils
										.getString(R.string.action_mark_delete_name),
								new View.OnClickListener() {
									public void onClick(View v) {
										DialogInfo dialog = new DialogInfo("Пометка", "Удалить пометку?", 2, -1);
										DialogActivity.showDialog(activity, dialog, new DialogInfo.ConfirmCallback() {
											public void onResult(DialogInfo info, int which) {
												if (which == 2) {
													if (mark == null) {
														LogUtils.warn("AMRC","MarksSubscriber.uiRemoveMark no clicked mark!");
														return;
													}
													MarksStore.deleteMark(mark.element, mark.id);
												}
											}
										}, false);
									}
								}));
				// The popup is sized from the full screen and placed with the activity's top and
				// bottom menu offsets.
				final Point sizes = activity.getScreenSize();
				int width = sizes.x;
				int height = sizes.y;
				PopupMenu.show(menuItems, activity, anchor,
						width, height, activity.getMenuTopOffset(),
						activity.getMenuBottomOffset(), false);
			}
		};
		// The first click listener opens the mark itself via `openMark`, and the second opens the
		// underlying element. Both keep -1 as id and type when the mark has no element, and skip
		// the action in that case.
		listAdapter = new MarkListAdapter(activity, marks, onMarkMenu,

				new MarkListAdapter.OnMarkClickListener() {
					public void onMarkClick(Mark mark) {
						if (mark != null) {

							int elementId = -1, elementType = -1;
							if (mark.element != null) {
								elementId = mark.element.getId();
								elementType = mark.element.getType();
							}
							if (elementId >= 0 && elementType >= 0) {
								ElementMarksController
										.openMark(
												activity,
												mark,
												elementId,
												elementType,
												"all_marks:click",
												null);
							}
						}
					}
				}, new MarkListAdapter.OnMarkClickListener() {
					public void onMarkClick(Mark mark) {
						if (mark != null) {

							int elementId = -1, elementType = -1;
							if (mark.element != null) {
								elementId = mark.element.getId();
								elementType = mark.element.getType();
							}
							if (elementId >= 0 && elementType >= 0) {
								BaseActivity.openElement(activity,
												elementId,
												elementType);
							}
						}
					}
				}, null, new View.OnLongClickListener() {
					// A long press looks up the row's menu button and reuses `onMarkMenu`, so the
					// popup is anchored to that button. The press is consumed even when the button
					// is not found.
					public boolean onLongClick(View v) {
						if (v == null)
							return false;

						ImageView menuBtn = null;
						try {
							menuBtn = (ImageView) v
									.findViewById(R.id.oneMarkMenuBtn);
						} catch (Exception err) {
						}

						if (menuBtn != null)
							onMarkMenu.onClick(menuBtn);
						return true;
					}
				}, null, activity, false);

		marksList.setAdapter(listAdapter);
		emptyHintRow.setVisibility(View.GONE);
		ViewUtils.applyButtonStyle(reminderDismissText, activity, true);
		reminderText
				.setText(StringUtils
						.getText(activity,
								R.string.no_marks_description_text));
		reminderText.setTextColor(Color.parseColor("#000000"));
		reminderDismissText.setText("Я понял, больше не показывать");
		emptyText.setText("Нет пометок");
		
		float text_size = AppSettings.getTextSize();
		ViewUtils.setTextSize(reminderText, text_size);
		ViewUtils.setTextSize(reminderDismissText, text_size);
		ViewUtils.applyFont(reminderText, activity);
		ViewUtils.applyFont(emptyText, activity);
		ViewUtils.applyTextColor(emptyText);
		ViewUtils.applyFont(reminderDismissText, activity);
		reminderDismissText.setTypeface(reminderDismissText.getTypeface(),
				android.graphics.Typeface.BOLD);
		reminderDismissText.setTextColor(Color.parseColor("#FFFFFF"));
		reminderDismissText.setTextColor(Color.parseColor("#000000"));
		// Storing "hide" under `marks_list_settings` makes `updateEmptyState` stop showing the
		// banner on later loads, not only for this session.
		reminderDismissText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reminderBanner.setVisibility(View.GONE);
				PreferenceUtils.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
			}
		});
		// In the grouped view a mark line opens the rename editor. A view tagged with an
		// `ElementCodec` shows element info, and `onMarkClick` opens the element.
		expandableAdapter = new MarkGroupAdapter(activity, groups,

				new View.OnClickListener() {
					public void onClick(View view) {
						if (view == null)
							return;
						Object tag = view.getTag();
						if (tag == null || !(tag instanceof Mark))
							return;
						final Mark mark = (Mark) tag;
						ElementMarksController
								.editMark(activity,
										mark,
										mark.element,
										"all_marks_line:click");
					}
				}, new View.OnClickListener() {
					public void onClick(View view) {
						if (view == null)
							return;
						Object tag = view.getTag();
						if (tag == null || !(tag instanceof ElementCodec))
							return;
						final ElementCodec element = (ElementCodec) tag;
						BaseActivity.showElementInfo(activity, element);
					}
				}, onMarkClick, marksExpandableList,
				activity);
		// Group clicks return true, so groups can neither be collapsed nor expanded by tapping;
		// the indicator is removed to match.
		marksExpandableList.setGroupIndicator(null);
		marksExpandableList.setAdapter(expandableAdapter);
		marksExpandableList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView parent,
							View view, int groupPosition, long id) {
						return true; // disable expand/collapse
					}
				});
		// Runs after the search panel has its background and input styled, so the measured height
		// includes them.
		fixHeaderHeight();
		View.OnClickListener onFavoritesToggle = new View.OnClickListener() {
			public void onClick(View v) {
				setFavoritesOnly(!favoritesOnly, true);
			}
		};
		if (favoritesStar != null) {
			BackgroundHelper.setBackground(favoritesStar,
					ResourceUtils.getDrawable("@drawable;vmg_favorites_star_standard"));
			favoritesStar.setOnClickListener(onFavoritesToggle);
		}
		if (favoritesRow != null)
			favoritesRow.setOnClickListener(onFavoritesToggle);
		
		// отложенная установка режима
		if (pendingViewMode >= 0) {
			setViewMode(pendingViewMode, false);
			pendingViewMode = -1;
		}
	} // *** initViews

	/**
	 * Non-empty text forces the flat list mode and clears the current marks. It then either
	 * creates the `SearchLoader` once with the mark query and a row mapper, or gives the existing
	 * loader the new text. Results come back as `SearchLoader.BATCH`/`DONE` messages on the
	 * activity handler. Empty text ends the search and restores the normal filtered list.
	 */
	private void runSearch() {
		String text = null;
		if (searchInput != null) {
			Editable editable = searchInput.getEditableText();
			if (editable != null)
				text = editable.toString();
		}
		if (text != null && text.length() != 0) {
			// `viewMode` is assigned directly, without `setViewMode`, so no reload starts and the
			// list is filled only by search results.
			viewMode = 0;
			cancelSearch(true);
			if (searchLoader == null) {
				ElementRepository.Query sql = ElementRepository.MarkSql.buildMarksSql(-1, -1, -1, -1, true);
				searchLoader = new SearchLoader(text, sql, "MRK_TEXT", activity.getHandler(), 10, -1,
						new RowMapper() {
							public Object map(Cursor cursor) {
								if (cursor == null)
									return null;
								// Column indexes must follow the column order of
								// MarkSql.buildMarksSql; the list-mode loader reads the same
								// positions. Columns 3, 6 and 9 are not read. Note that
								// ElementFactory.create takes the element id before its type.
								int ser = cursor.getInt(0);
								int num = cursor.getInt(1);
								int localId = cursor.getInt(2);
								int kind = cursor.getInt(7);
								int elementType = cursor.getInt(4);
								int elementId = cursor.getInt(5);
								int version = cursor.getInt(8);
								int state = cursor.getInt(10);
								int flagType = cursor.getInt(11);
								int remindTime = cursor.getInt(12);
								String markText = cursor.getString(13);
								int remindKind = cursor.getInt(14);
								ElementCodec element = ElementFactory.create(elementId, elementType);
								return new Mark(element, localId, markText, flagType, remindTime, state, kind, version, remindKind,
										-1, false, false, ser, num);
							}
						});
			} else {
				searchLoader.setQuery(text);
			}
			// The id is stored after `setQuery`, so messages from the previous query no longer
			// match in `handleMessage`.
			searchRequestId = searchLoader.getRequestId();
			setProgressSpinning(true);
			return;
		}
		// Empty text path: `viewMode` is recomputed from the filters before the reload, so a
		// cleared search with no filters switches back to the grouped view.
		updateSearchButtons();
		if (cancelSearch(false))
			reloadMarks();
		updateMatchCounter();
	} // *** runSearch

	/**
	 * Returns whether a search was running or a loader exists. `searchLoader` is kept after
	 * `cancel`, so once a search has been started this returns true. With `isClear` the flat list
	 * is emptied on the UI thread.
	 */
	public boolean cancelSearch(boolean isClear) {
		boolean wasSearching = searchRequestId >= 0 || searchLoader != null;
		searchRequestId = -1;
		selectedMatchIndex = -1;
		setProgressSpinning(false);
		if (searchLoader != null) {
			searchLoader.cancel();
		}
		if (isClear && listAdapter != null) {
			BaseActivity.runOnUi(activity, new Runnable() {
				public void run() {
					marks.clear();
				
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			});
		}
		return wasSearching;
	} // *** cancelSearch

	/**
	 * Moves the highlighted match one step; for example, at index 2 of 5 `isPrev` true targets 1
	 * and false targets 3. Index 0 with `isPrev`, or the last index without it, returns false. The
	 * selection and `selectedMatchIndex` change inside a posted runnable, so they are not yet
	 * updated when this returns true.
	 */
	public boolean moveMatch(boolean isPrev) {
		final int len = marks.size();
		if (selectedMatchIndex < 0 || len == 0)
			return false;
		int next = isPrev ? selectedMatchIndex - 1
				: selectedMatchIndex + 1;
		if (next < 0 || next >= len)
			return false;
		if (marksList != null) {
			final int target = next;
			marksList.post(new Runnable() {
				public void run() {
					if (marksList != null) {
						marksList.setSelection(target);
						selectedMatchIndex = target;
						updateMatchCounter();
					}
				}
			});
			return true;
		}
		return false;
	} // *** moveMatch

	/**
	 * Both opening and closing clear the request, the match index and the input text. The
	 * `setText("")` also fires the text watcher, which calls `runSearch` with empty text. The
	 * method ends with a reload in either case.
	 */
	public void setSearchVisible(boolean isSearch) {
		if (searchPanel == null)
			return;
		searchOpen = isSearch;
		searchRequestId = -1;
		selectedMatchIndex = -1;
		setProgressSpinning(false);
		if (searchInput != null)
			searchInput.setText("");
		searchPanel.setVisibility(isSearch ? View.VISIBLE : View.GONE);
		if (searchOpen) {
			if (listHeaderRow != null)
				listHeaderRow.setVisibility(View.GONE);
			// The keyboard is requested 100 ms later, after the panel has been made visible.
			searchPanel.postDelayed(new Runnable() {
				public void run() {
					if (searchInput != null)
						BaseActivity.showKeyboard(activity, searchInput);
				}
			}, 100L);
			updateMatchCounter();
			viewMode = 0;
		} else {
			// On close the loader is cancelled, the mode is recomputed from the filters and the
			// keyboard is hidden before the reload below.
			cancelSearch(false);
			updateSearchButtons();
			BaseActivity.hideKeyboard(activity, searchInput);
		}
		reloadMarks();
	} // *** setSearchVisible

	/**
	 * Picks the view mode. The grouped view (1) is used only when search is closed and no filter
	 * is active; otherwise the flat list (0). For example, a selected type filter gives 0 even
	 * with search closed. The reset controls are shown only while a filter is active.
	 */
	private void updateSearchButtons() {
		if (!searchOpen && !hasActiveFilter()) {
			viewMode = 1; // все пометки
		} else {
			viewMode = 0; // без группы
		}
		if (resetFilterRow != null && resetFilterButton != null) {
			final boolean active = hasActiveFilter();
			resetFilterRow.setVisibility(active ? View.VISIBLE : View.GONE);
			resetFilterButton.setVisibility(active ? View.VISIBLE : View.GONE);
		}
	} // *** updateSearchButtons

	/**
	 * Each call registers a new tag in `pendingRequests` and starts a separate loader with refresh
	 * on. Overlapping loads each replace the lists when they finish.
	 */
	private void reloadMarks() {
		new MarksLoader(this, true, createRequestTag())
				.execute(new Void[0]);
	} // *** reloadMarks

	/**
	 * Only the adapter of the current mode is refreshed; with `viewMode` -1 neither is.
	 */
	private void notifyAdapters() {
		if (isExpandedMode()) {
			if (expandableAdapter != null)
				expandableAdapter.notifyDataSetChanged();
		} else if (isListMode()) {
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}
	} // *** notifyAdapters

	/**
	 * `newDrawable().mutate()` gives each view its own drawable state, so one view's changes do
	 * not alter other users of the same resource.
	 */
	private void setTintedDrawable(View view, int resId) {
		if (view != null) {
			Drawable draw = ResourceUtils.getDrawable(activity,
					resId);
			if (draw != null)
				BackgroundHelper.setBackground(view, draw
						.getConstantState().newDrawable().mutate());
		}
	} // *** setTintedDrawable

	/**
	 * In `doInBackground` it reads the owner's mode and filters and builds `listMarks` or
	 * `groupList` plus the two label strings. In `onPostExecute` it copies the results into the
	 * owner and updates its views. The owner fields are read directly, so filter changes made
	 * while a load runs are picked up only if they happen before `doInBackground` reads them.
	 */
	public static class MarksLoader extends Task {
		private MarksController owner = null;
		private boolean refresh = false;
		private String tag = null;
		private int markCount = 0;
		private String typeIds = null;
		private String stateIds = null;
		private ArrayList<Mark> listMarks = new ArrayList<Mark>();
		private ArrayList<MarkGroup> groupList = new ArrayList<MarkGroup>();

		public MarksLoader(MarksController control, boolean doRefresh,
				String requestTag) {
			this.owner = control;
			this.refresh = doRefresh;
			this.tag = requestTag;
		}

		@Override
		public boolean isTaskValid() {
			return (owner != null && BaseActivity.isAlive(owner.activity));
		} // *** canRun

		/**
		 * Collects 0 plus every positive id from the first column of the type count query, then
		 * joins them into the label string set on the first type spinner entry.
		 */
		private String queryMarkIds() {

			ArrayList<Integer> ids = new ArrayList<Integer>();
			ids.add(0); // "все"

			// запрашиваем данные
			String sql = ElementRepository.MarkSql
					.typeCountsSql();
			Cursor cursor = null;
			try {
				cursor = DatabaseHelper.query(sql);
				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						if (id > 0)
							ids.add(id);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// результат
			return ElementMarksController
					.joinTypeIds(ids);

		} // *** queryMarkIds

		/**
		 * Works out which state filters currently have any match, returning ids 0 (always), 1 and
		 * 2. Example with now = 1000: remindTime 2000 and pendingTime 500 gives both installed and
		 * active; remindTime 2000 and pendingTime 1500 gives installed only; remindTime 800 gives
		 * active only.
		 */
		private String queryGroupIds() {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ids.add(0); // "все"

			boolean hasInstalled = false;
			boolean hasActive = false;

			// вытаскиваем все пометки
			String sql = ElementRepository.MarkSql
					.statusCountsSql();
			Cursor cursor = null;
			try {
				cursor = DatabaseHelper.query(sql);

				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {
					do {

						int pendingTime = cursor.getInt(0);
						int remindTime = cursor.getInt(1);

						if (remindTime > 0) {
							// Current time in whole seconds truncated to int, the unit the
							// `remindTime` and `pendingTime` comparisons assume.
							int currentTime = (int) (System.currentTimeMillis() / 1000L);

							// к списку установленных
							if (remindTime > currentTime) {
								hasInstalled = true;
								// A future remindTime counts as installed, but also as active only
								// when pendingTime is already set and not in the future.
								if (pendingTime <= 0 || pendingTime > currentTime)
									continue;
							}

							// к списку активных
							hasActive = true;
						}

					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// затем пробегаем все зашедулленные таски
			if (!hasInstalled) {
				if (ElementRepository.TaskQueries.count() > 0) {
					hasInstalled = true;
				}
			}

			// если не нашли нигде
			if (!hasActive) {
				NotificationManager nman = (NotificationManager) ApplicationCustom
						.getAppContext().getSystemService(
								Context.NOTIFICATION_SERVICE);
				if (nman != null && Logger.isSdkAtLeast(23)) {
					StatusBarNotification[] notifications = nman
							.getActiveNotifications();
					if (notifications != null && notifications.length > 0) {
						for (StatusBarNotification notification : notifications) {
							if (notification == null)
								continue;
							String tag = notification.getTag();
							if (tag == null)
								continue;
							boolean ok = (tag.contains("minitel=")
									&& tag.contains(",objid=") && tag
										.contains(",objtype="));
							if (!ok)
								continue;
							hasActive = true;
							break;
						}
					}
				}
			}

			// результат отображаем
			if (hasInstalled)
				ids.add(1);
			if (hasActive)
				ids.add(2);

			// результат
			return ElementMarksController
					.joinStatusIds(ids);

		} // *** queryGroupIds

		/**
		 * Returns false for a null manager or any empty argument. The segments that follow
		 * "minitel=", ",objid=" and ",objtype=" in a notification tag are compared with `objUid`,
		 * `objType` and `objName` respectively. The only caller passes the mark key as `objType`,
		 * "mark" as `objName` and the encoded element as `objUid`.
		 */
		private boolean hasActiveNotification(NotificationManager nman,
				String objType, String objName, String objUid) {
			if (nman == null || StringUtils.isEmpty(objType)
					|| StringUtils.isEmpty(objName)
					|| StringUtils.isEmpty(objUid))
				return false;
			if (Logger.isSdkAtLeast(23)) {
				StatusBarNotification[] notifications = nman
						.getActiveNotifications();
				if (notifications != null && notifications.length > 0) {
					for (StatusBarNotification notification : notifications) {
						if (notification == null)
							continue;
						String tag = notification.getTag();
						if (tag == null)
							continue;
						boolean ok = (tag.contains("minitel=")
								&& tag.contains(",objid=") && tag
									.contains(",objtype="));
						if (!ok)
							continue;
						StringUtils.LineReader scanner = new StringUtils.LineReader(
								tag);
						scanner.readUntil("minitel=");
						String uid = scanner.readUntil(",objid=");
						String objTypeTex = scanner.readUntil(",objtype=");
						String objNameTex = scanner.rest();
						if (objTypeTex.equals(objType)
								&& objNameTex.equals(objName)
								&& uid.equals(objUid))
							return true;
					}
				}
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			// Paired with TaskTracker.release in onPostExecute's finally block, which runs even
			// when canRun fails there.
			TaskTracker.acquire(tag);
			// Reset so the count reflects only rows read by this run.
			markCount = 0;
			LogUtils.debug("AMRC", toString()
					+ " onPreExecute");
		} // *** onPreExecute

		@Override
		protected Void doInBackground(Void... voids) {
			if (!isTaskValid())
				return null;

			Cursor cursor = null;

			// тип
			int typeCodec = (owner.isListMode() ? owner.typeFilter : 0);
			int typeFilter = (typeCodec > 0 ? MarksStore
					.colorAt(typeCodec) : 0);

			// состояние
			int stateFilter = (owner.isListMode() ? owner.stateFilter : 0);
			boolean hasFav = owner.favoritesOnly;

			if (owner.isExpandedMode()) {
				// `allQuery` uses its own column order (type, id, local id, and so on), which
				// differs from the `buildMarksSql` layout read in the list branch.
				ArrayList<Mark> allMarks = new ArrayList<Mark>();
				String sql = ElementRepository.MarkSql.allQuery();
				try {
					cursor = DatabaseHelper.query(sql);
					if (cursor != null && cursor.getCount() > 0
							&& cursor.moveToFirst()) {
						NotificationManager nman = null;
						do {
							// Counted before any filter, so `markCount` tells whether marks exist
							// at all, separately from whether any passed the filters.
							markCount++;

							int elementType = cursor.getInt(0);
							int elementId = cursor.getInt(1);
							int localId = cursor.getInt(2);
							int version = cursor.getInt(3);
							int kind = cursor.getInt(4);
							int state = cursor.getInt(5);
							String markText = cursor.getString(6);
							int flagType = cursor.getInt(7);
							int remindTime = cursor.getInt(8);
							int remindKind = cursor.getInt(9);
							int ser = cursor.getInt(10);
							int num = cursor.getInt(11);

							// --- фильтр по типу --
							if (typeFilter > 0 && flagType != typeFilter)
								continue;

							// --- фильтр по состоянию ---
							if (stateFilter > 0) {

								// проверка по дате
								boolean stateOk = (remindTime > 0);
								if (stateOk && stateFilter == 2)
									stateOk = (remindTime <= System
											.currentTimeMillis() / 1000L);
								else if (!stateOk) {
									// Key shared by the notification check and the task lookup,
									// e.g. ser 12 and num 34 give "mark=12:34".
									String mkey = String.format("mark=%d:%d",
											ser, num);
									if (stateFilter == 2) {
										if (nman == null)
											nman = (NotificationManager) ApplicationCustom
													.getAppContext()
													.getSystemService(
															Context.NOTIFICATION_SERVICE);
										stateOk = hasActiveNotification(nman,
												mkey,
												"mark",
												ElementCodec
														.encode(elementType,
																elementId));
									} else {

										ElementRepository.Query taskSql = ElementRepository.TaskQueries
												.findQuery(
														mkey,
														"mark");
										Cursor taskCursor = null;
										try {
											taskCursor = DatabaseHelper
													.query(taskSql);
											if (taskCursor != null
													&& taskCursor.getCount() > 0
													&& taskCursor.moveToFirst()) {
												int fireTime = taskCursor
														.getInt(4);
												int active = taskCursor.getInt(7);
												stateOk = (fireTime > 0 && active > 0);
											}
										} finally {
											if (taskCursor != null)
												taskCursor.close();
										}
									}
								}

								if (!stateOk)
									continue;
							}

							// - фильтр по избранному --
							if (hasFav && !MarksStore.isFavorite(ser, num))
								continue;

							// добавляем
							ElementCodec elem = ElementFactory.create(elementId,
									elementType);
							Mark mark = new Mark(elem, localId, markText, flagType,
									remindTime, state, kind, version, remindKind, -1,
									false, false, ser, num);
							allMarks.add(mark);
						} while (cursor.moveToNext());
					}

				} finally {
					if (cursor != null)
						cursor.close();
				}

				// формируем группы
				if (allMarks.size() > 0) {
					// After sorting by `MarkGroup.GroupOrder`, consecutive marks whose keys
					// `GroupUtils.sameGroup` treats as equal go into one group, and a new group
					// starts whenever the key changes. Grouping is therefore only correct if that
					// order keeps equal keys adjacent.
					Collections
							.sort(allMarks, new MarkGroup.GroupOrder());
					int groupKey = 0;
					MarkGroup top = null;
					for (int k = 0; k < allMarks.size(); k++) {
						Mark mark = allMarks.get(k);
						if (mark == null)
							continue;
						if (!GroupUtils.sameGroup(groupKey, mark.groupKey)) {
							top = new MarkGroup(mark.groupKey);
							groupList.add(top);
							groupKey = mark.groupKey;
						}
						top.add(mark);
					}
				}

			} else if (owner.isListMode()) {
				ElementCodec codec = null;
				Mark mark = null;
				int elementId = -1, elementType = -1;
				// This query shares its column layout with the search row mapper in `runSearch`,
				// so the two readers must change together.
				ElementRepository.Query sql = ElementRepository.MarkSql.buildMarksSql(
						-1, -1, 0, 0, true);
				try {
					cursor = DatabaseHelper.query(sql);
					if (cursor != null && cursor.getCount() > 0
							&& cursor.moveToFirst()) {
						do {
							markCount++;

							int ser = cursor.getInt(0);
							int num = cursor.getInt(1);
							elementId = cursor.getInt(5);
							elementType = cursor.getInt(4);

							int localId = cursor.getInt(2);
							int kind = cursor.getInt(7);
							int version = cursor.getInt(8);

							int state = cursor.getInt(10);
							int flagType = cursor.getInt(11);
							int remindTime = cursor.getInt(12);
							String markText = cursor.getString(13);
							int remindKind = cursor.getInt(14);

							// фильтр по типу
							if (typeFilter > 0 && flagType != typeFilter)
								continue;

							// фильтр по состоянию
							if (stateFilter > 0) {
								// State 1 accepts a set `remindTime` or a stored reminder tag;
								// state 2 needs a `remindTime` that is already due. Example with
								// now = 1000: 800 passes both states, 2000 passes only state 1,
								// and 0 with a reminder tag passes only state 1.
								boolean stateOk = (remindTime > 0) || (stateFilter == 1 && MarksStore.getReminderTag(ser, num) != null);
								if (stateOk && stateFilter == 2)
									stateOk = (remindTime <= (System
											.currentTimeMillis() / 1000L));
								if (!stateOk)
									continue;
							}

							// фильтр по избранному
							if (hasFav && !MarksStore.isFavorite(ser, num))
								continue;

							codec = ElementFactory.create(elementId, elementType);
							mark = new Mark(codec, localId, markText, flagType, remindTime,
									state, kind, version, remindKind, -1, false,
									false, ser, num);
							listMarks.add(mark);

						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}
				// The flat list is ordered by `DateDescComparator`; the grouped list keeps the
				// group ordering instead.
				Collections.sort(listMarks,
						new ElementMarksController.DateDescComparator());
			}

			// список типов
			this.typeIds = queryMarkIds();

			// список состояний
			this.stateIds = queryGroupIds();

			// готово
			return null;
		} // *** doInBackground

		/**
		 * When the owner is gone, only the tracker release in `finally` runs. The lists are
		 * swapped under a lock on the owner's list objects, and the adapter is notified only when
		 * the loader was created with refresh on.
		 */
		@Override
		protected void onPostExecute(Void voids) {
			try {

				if (!isTaskValid())
					return;

				// по текущему режиму обновляем список
				boolean hasData = false, isFound = false;
				if (owner.isExpandedMode()) {

					// экпендабл
					hasData = groupList.size() > 0;
					if (owner.groups != null) {
						synchronized (owner.groups) {
							owner.groups.clear();
							owner.groups.addAll(groupList);
						}
					}
					if (refresh && owner.expandableAdapter != null)
						owner.expandableAdapter.notifyDataSetChanged();

					// listview
				} else {
					hasData = listMarks.size() > 0;
					if (owner.marks != null) {
						synchronized (owner.marks) {
							owner.marks.clear();
							owner.marks.addAll(listMarks);
						}
					}
					if (refresh && owner.listAdapter != null)
						owner.listAdapter.notifyDataSetChanged();
				}

				// нет пометок
				isFound = markCount > 0;
				// `hasData` counts marks left after filtering, while `isFound` counts every row
				// read. That difference lets `updateEmptyState` tell "no marks" apart from "all
				// filtered out".
				owner.updateEmptyState(hasData, isFound);

				// иконки фильтров
				owner.updateFilterLabels(typeIds, stateIds);

			} finally {
				TaskTracker.release(tag);
			}
		} // *** onPostExecute

	} // *** MarksLoader

	/**
	 * `AlarmIndicator.update` receives the previous badge and returns the one to keep, so each
	 * call replaces the stored `markSync`.
	 */
	public void startSync() {
		this.markSync = AlarmIndicator.update(
				progressHost, null, headerLayout, headerIcon, headerTitle,
				markSync, rootLayout, counterText,
				new View.OnClickListener() {
					public void onClick(View v) {
						AlarmIndicator.open(progressHost);
					}
				});
	} // *** startSync

	/**
	 * Only stores settings; no view exists yet, so `initialViewMode` waits in `pendingViewMode`
	 * until `initViews`, and the filter values are pushed into the spinners there.
	 */
	public MarksController(BaseActivity hostActivity,
			MarksBaseFragment progressHostFragment, int initialViewMode,
			boolean isNoFilter, int typeFilter, int stateFilter) {
		this.activity = hostActivity;
		this.progressHost = progressHostFragment;
		this.pendingViewMode = initialViewMode;
		this.autoSelectMarks = isNoFilter;
		this.typeFilter = typeFilter;
		this.stateFilter = stateFilter;
	}

	/**
	 * Stores every view reference and then runs `initViews`, so it must be called once before any
	 * method that touches views or starts a load.
	 */
	public void bindViews(LinearLayout headerLayout, ImageView headerIcon, TextView headerTitle,
			RelativeLayout rootLayout, TextView counterText, LinearLayout searchPanel,
			ImageView globalSearchButton, LinearLayout searchRow, EditText searchInput,
			LinearLayout extraRow, ImageView extraIcon, ImageView progressIcon,
			LinearLayout matchCounterRow, TextView matchCounterText, ImageView prevMatchButton,
			ImageView nextMatchButton, LinearLayout closeRow, ImageView closeButton,
			LinearLayout resetFilterRow, ImageView resetFilterButton, LinearLayout listHeaderRow,
			LinearLayout typeFilterRow, Spinner typeSpinner, ImageView typeArrow,
			LinearLayout stateFilterRow, Spinner stateSpinner, ImageView stateArrow,
			LinearLayout searchClickRow, ImageView searchIcon, LinearLayout listContainer,
			ListView marksList, LinearLayout groupProgressRow, ExpandableListView marksExpandableList,
			LinearLayout emptyHintRow, LinearLayout reminderBanner, TextView reminderText,
			TextView reminderDismissText, TextView emptyText, LinearLayout loadingRow,
			ImageView loadingIcon, LinearLayout favoritesRow, ImageView favoritesStar) {
		this.headerLayout = headerLayout;
		this.headerIcon = headerIcon;
		this.headerTitle = headerTitle;
		this.rootLayout = rootLayout;
		this.counterText = counterText;
		this.searchPanel = searchPanel;
		this.globalSearchButton = globalSearchButton;
		this.searchRow = searchRow;
		this.searchInput = searchInput;
		this.extraRow = extraRow;
		this.extraIcon = extraIcon;
		this.progressIcon = progressIcon;
		this.matchCounterRow = matchCounterRow;
		this.matchCounterText = matchCounterText;
		this.prevMatchButton = prevMatchButton;
		this.nextMatchButton = nextMatchButton;
		this.closeRow = closeRow;
		this.closeButton = closeButton;
		this.resetFilterRow = resetFilterRow;
		this.resetFilterButton = resetFilterButton;
		this.listHeaderRow = listHeaderRow;
		this.typeFilterRow = typeFilterRow;
		this.typeSpinner = typeSpinner;
		this.typeArrow = typeArrow;
		this.stateFilterRow = stateFilterRow;
		this.stateSpinner = stateSpinner;
		this.stateArrow = stateArrow;
		this.searchClickRow = searchClickRow;
		this.searchIcon = searchIcon;
		this.listContainer = listContainer;
		this.marksList = marksList;
		this.groupProgressRow = groupProgressRow;
		this.marksExpandableList = marksExpandableList;
		this.emptyHintRow = emptyHintRow;
		this.reminderBanner = reminderBanner;
		this.reminderText = reminderText;
		this.reminderDismissText = reminderDismissText;
		this.emptyText = emptyText;
		this.loadingRow = loadingRow;
		this.loadingIcon = loadingIcon;
		this.favoritesRow = favoritesRow;
		this.favoritesStar = favoritesStar;
		initViews();
	} // *** bindViews

	/**
	 * Measures the search panel with unconstrained specs and gives `listHeaderRow` that height at
	 * full width. Once it has done so, the `headerSized` flag makes later calls return early.
	 */
	public void fixHeaderHeight() {
		if (searchPanel == null || listHeaderRow == null)
			return;
		if (headerSized)
			return;
		searchPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int h = searchPanel.getMeasuredHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, h);
		listHeaderRow.setLayoutParams(params);
		headerSized = true;
	}

	/**
	 * Returns true only for search messages of the current request and for loading messages whose
	 * tag this controller issued. All other handled codes return false, leaving them available to
	 * other handlers.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {

		case 64:
		case 65: {
			startSync();
			reloadMarks();
			return false;
		}

		case 67: {
			reloadMarks();
			return false;
		}

		case 3:
		case BitmapLoader.MSG_IMAGE_LOADED: {
			notifyAdapters();
			return false;
		}

		case 60: {
			startSync();
			return false;
		}

		// `arg1` carries the request id and `arg2` above 0 marks a later batch: then the marks
		// already shown are kept and merged with the new ones, while a first batch replaces them.
		case SearchLoader.BATCH:
		case SearchLoader.DONE: {

			// поиск не по нам
			if (msg.arg1 != searchRequestId)
				return false;

			// если это стоп а не прогресс - то стоп крутилку
			if (msg.what == SearchLoader.DONE) {
				setProgressSpinning(false);
			}

			boolean hasResult = msg.arg2 > 0;
			ArrayList<Mark> results = null;
			boolean hasItems = false;
			int match = 0;

			// если получили данные - размещаем
			if (msg.obj != null && msg.obj instanceof ArrayList) {
				results = new ArrayList<Mark>();
				boolean firstBatch = !hasResult;

				// разбираем новые пометки
				ArrayList<?> rowList = (ArrayList<?>) msg.obj;
				for (int index = 0; index < rowList.size(); index++) {
					Object entry = rowList.get(index);
					if (entry instanceof Mark) {
						results.add((Mark) entry);
						match++;
					}
				}

				// добавляем найденное к уже найденному - это другая пачка
				if (hasResult && marks != null && marks.size() > 0) {
					ArrayList<Mark> merged = new ArrayList<Mark>();
					merged.addAll(marks);
					for (int i = 0; i < results.size(); i++) {
						Mark entry = results.get(i);
						if (merged.contains(entry)) {
							merged.remove(entry);
						}
					}
					results.addAll(0, merged);
				}
				hasItems = results.size() > 0;

				// добавляем к списку
				if (match > 0) {

					// переключим сразу выбор
					if (firstBatch)
						selectedMatchIndex = 0;

					Collections.sort(results,
							new ElementMarksController.DateDescComparator());

					final ArrayList<Mark> newMarks = results;
					// The list is swapped on the UI thread while the visibility changes below run
					// immediately.
					BaseActivity.runOnUi(activity, new Runnable() {
						public void run() {
							marks.clear();
							marks.addAll(newMarks);
							if (listAdapter != null)
								listAdapter.notifyDataSetChanged();
						}
					});
				}
			}

			// настрока экрана
			if (groupProgressRow != null)
				groupProgressRow.setVisibility(View.GONE);
			if (marksExpandableList != null)
				marksExpandableList.setVisibility(View.GONE);
			if (reminderBanner != null)
				reminderBanner.setVisibility(View.GONE);
			if (emptyText != null) {
				emptyText.setOnClickListener(null);
				emptyText.setText(hasItems ? "" : "Ничего не найдено");
				emptyText.setVisibility(hasItems ? View.GONE : View.VISIBLE);
			}
			if (emptyHintRow != null)
				emptyHintRow.setVisibility(hasItems ? View.GONE : View.VISIBLE);

			if (listContainer != null)
				listContainer.setVisibility(hasItems ? View.VISIBLE: View.GONE);
			if (marksList != null)
				marksList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
			
			updateMatchCounter();
			return true;
		}

		// The tag in `obj` must be one this controller issued. `arg2` 0 shows the loading row; any
		// other value hides it and forgets the tag, so a repeated finish message is ignored.
		case 21: {
			Object obj = msg.obj;
			if (obj != null && obj instanceof String) {
				String tag = (String) obj;
				if (pendingRequests.contains(tag)) {
					boolean isSpinning = (msg.arg2 == 0);
					setLoading(isSpinning);
					if (!isSpinning)
						pendingRequests.remove(tag);
					return true;
				}
			}
			return false;
		}
		}
		return false;
	} // *** handleMessage

	/**
	 * Shows the counter as position and total; for example index 0 of 7 gives "1 из 7". With no
	 * match or an empty list the row is hidden and the icons are left unchanged.
	 * `matchCounterText` and `matchCounterRow` must be bound.
	 */
	public void updateMatchCounter() {
		if (null == searchPanel) {
			return;
		}
		
		boolean hasSearch = selectedMatchIndex >= 0;
		boolean hasMarks = marks.size() > 0;

		// счетчик текущей найденной
		if (hasMarks && hasSearch) {
			String found = String.valueOf(selectedMatchIndex + 1);
			String total = String.valueOf(marks.size());
			matchCounterText.setText(String.format("%s из %s", found, total));
			ViewUtils.applyCounterStyle(matchCounterText);
			matchCounterRow.setVisibility(View.VISIBLE);
		} else {
			matchCounterRow.setVisibility(View.GONE);
			return;
		}

		// кнопки вверхвниз
		boolean onNext = selectedMatchIndex >= 0
				&& marks.size() - selectedMatchIndex > 1;
		boolean onPrev = selectedMatchIndex > 0;

		if (prevMatchButton != null) {
			int downId = (onNext ? R.drawable.vmg_search_round_down
					: R.drawable.vmg_search_round_down_dark);
			Drawable downIcon = ResourceUtils
					.getDrawable(activity, downId);
			if (downIcon != null) {
				downIcon = downIcon.getConstantState().newDrawable().mutate();
				BackgroundHelper.setBackground(prevMatchButton, downIcon);
			}
		}

		if (nextMatchButton != null) {
			int upId = (onPrev ? R.drawable.vmg_search_round_up
					: R.drawable.vmg_search_round_up_dark);
			Drawable upIcon = ResourceUtils.getDrawable(
					activity, upId);
			if (upIcon != null) {
				upIcon = upIcon.getConstantState().newDrawable().mutate();
				BackgroundHelper.setBackground(nextMatchButton, upIcon);
			}
		}
		
	} // *** updateMatchCounter

	/**
	 * The banner shows only when nothing is displayed, no rows were read, the preference is still
	 * "show" and `countMarks` finds no marks. When rows exist but all were filtered out, the empty
	 * text offers a filter reset on tap.
	 */
	private void updateEmptyState(boolean hasData, boolean hasRows) {
		if (reminderBanner != null) {
			boolean show = !hasData && !hasRows;
			if (show) {
				
				final String mode = PreferenceUtils.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true);
				show = mode.equals("show");
				if (show) {
					// проверяем - если все таки есть пометки
					int markCnt = ElementRepository.MarkSql.countMarks();
					if (markCnt <= 0)
						show = true;
					else
						show = false;
				}
			}
			reminderBanner.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		
		if (emptyText != null) {
			emptyText.setOnClickListener(null);
			String txt = "";
			if (!hasData) {
				txt = (!hasRows ? "Пометок нет" : "Пометок нет (сбросить фильтры)");
				if (hasRows) {
					emptyText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (hasActiveFilter())
								resetFilters();
						}
					});
				}
			}
			emptyText.setText(txt);
		}

		if (listHeaderRow != null) {
			if (searchOpen)
				listHeaderRow.setVisibility(View.GONE);
			else
				listHeaderRow.setVisibility(View.VISIBLE);			
		}
		if (emptyHintRow != null)
			emptyHintRow.setVisibility(hasData ? View.GONE : View.VISIBLE);

		// Uses `viewMode` directly, so with `viewMode` -1 both the grouped and the flat views are
		// hidden even when data exists.
		boolean groups = (hasData && viewMode == 1);
		boolean showList = (hasData && viewMode == 0);

		if (groupProgressRow != null)
			groupProgressRow.setVisibility(groups ? View.VISIBLE : View.GONE);
		if (marksExpandableList != null)
			marksExpandableList.setVisibility(groups ? View.VISIBLE : View.GONE);

		if (listContainer != null)
			listContainer.setVisibility(showList ? View.VISIBLE : View.GONE);
		if (marksList != null)
			marksList.setVisibility(showList ? View.VISIBLE : View.GONE);

	} // *** updateEmptyState

	/**
	 * Only the first ("all") entry of each spinner is changed: its icon becomes the joined id
	 * string from the loader and its `active` flag is cleared.
	 */
	private void updateFilterLabels(String typeLabels, String stateLabels) {
		if (typeItems != null && typeItems.size() > 0 && typeLabels != null) {
			FilterItem item = typeItems.get(0);
			item.active = false;
			item.icon = typeLabels;
			if (typeAdapter != null)
				typeAdapter.notifyDataSetChanged();
		}
		if (stateItems != null && stateItems.size() > 0 && stateLabels != null) {
			FilterItem item = stateItems.get(0);
			item.icon = stateLabels;
			item.active = false;
			if (stateAdapter != null)
				stateAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * When the static reset flag is set, the filters go back to type 0, state 2 and favourites
	 * off. The badge, the mode and the data are refreshed on every call. `updateSearchButtons`
	 * runs after `setViewMode(0, ...)` and decides the final mode.
	 */
	public void restoreDefaults() {
		if (resetPending) {
			setResetPending(false);
			setViewMode(0, false);
			ignoreTypeSelect = true;
			try {
				typeSpinner.setSelection(0);
				typeFilter = 0;
			} finally {
				ignoreTypeSelect = false;
			}
			ignoreStateSelect = true;
			try {
				stateSpinner.setSelection(2);
				stateFilter = 2;
			} finally {
				ignoreStateSelect = false;
			}
			setFavoritesOnly(false, false);
		}
		startSync();
		updateSearchButtons();
		reloadMarks();
	}

	/**
	 * Animator target 444 is switched on or off together with the loading row; without both views
	 * bound nothing happens.
	 */
	public void setLoading(boolean isLoading) {
		if (loadingRow == null || loadingIcon == null)
			return;
		if (isLoading)
			AnimatorManager
					.updateTarget(444, loadingIcon, true,
							"amrc.load->show",
							progressHost);
		else
			AnimatorManager
					.updateTarget(444, loadingIcon, false,
							"armc.load->hide",
							progressHost);
		loadingRow
				.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs only when `ElementCodec.getActiveMarkCount` is positive: it then selects type "all" and
	 * state 2, recomputes the mode and reloads. Without active marks the filters stay as they are.
	 */
	public void syncSpinnerFilters() {
		boolean autoSelect = (ElementCodec.getActiveMarkCount() > 0);
		if (!autoSelect)
			return;
		ignoreTypeSelect = true;
		try {
			if (typeSpinner != null) {
				typeSpinner.setSelection(0);
				typeFilter = 0;
			}
		} finally {
			ignoreTypeSelect = false;
		}
		ignoreStateSelect = true;
		try {
			if (stateSpinner != null) {
				stateSpinner.setSelection(2, false);
				stateFilter = 2;
			}
		} finally {
			ignoreStateSelect = false;
		}
		updateSearchButtons();
		reloadMarks();
	}

	/**
	 * Spinning rotates the icon about its own centre (relative type 1 at 0.5, 0.5) once every 2000
	 * ms, with -1 repeating indefinitely; stopping clears the animation and hides the icon.
	 */
	public void setProgressSpinning(boolean spinning) {
		if (progressIcon == null)
			return;
		if (spinning) {
			RotateAnimation anim = new RotateAnimation(0.0F, 360.0F, 1,
					0.5F, 1, 0.5F);
			anim.setDuration(2000L);
			anim.setRepeatCount(-1);
			progressIcon.setAnimation(anim);
			progressIcon.setVisibility(View.VISIBLE);
		} else {
			progressIcon.clearAnimation();
			progressIcon.setVisibility(View.GONE);
		}
	}

	public static void setResetPending(boolean value) {
		resetPending = value;
	}

	public int getTypeFilter() {
		return typeFilter;
	}

	public int getStateFilter() {
		return stateFilter;
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Hides the loading row and forgets every issued tag, so loading messages for earlier reloads
	 * no longer change the row.
	 */
	public void resetPendingRequests() {
		setLoading(false);
		pendingRequests.clear();
	}

	/**
	 * The tag is the controller's `toString` plus the current milliseconds, for example
	 * "…_1700000000000". It is registered before the loader starts. Two calls in the same
	 * millisecond yield equal tags; both stay in the list and each finish message removes one.
	 */
	public String createRequestTag() {
		String req = String.format("%s_%d", toString(),
				Long.valueOf(System.currentTimeMillis()));
		pendingRequests.add(req);
		return req;
	}

	} // *** MarksController
