/*
 * Lets the user build a list of people to invite into a community by typed e-mail or id, then
 * sends that list to the server and marks each row with its result. Entered text is trimmed and
 * de-duplicated into invitedUsers. The adapter reads that list and the inviteResults map directly,
 * so both are changed inside runOnUi and followed by notifyDataSetChanged. Send builds the form
 * fields and runs SendInvitesTask, which POSTs them as multipart data and hands a parsed map back
 * to applyInviteResults. After every change to the list, its height is recomputed, kept between
 * 100dp and the room left on screen.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.marks.AppSettings;

import adapters.InvitedUsersAdapter;

import core.CurrentUser;

import logging.Logger;

import app.util.StringUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.ui.BackgroundHelper;
import app.ui.BundleUtils;
import util.ConnectionUtils;
import app.ui.DisplayUtils;
import app.ui.JsonUtils;
import app.ui.ListStyler;
import app.ui.LogUtils;
import common.MultipartWriter;
import common.ProgressHelper;
import app.ui.ResourceUtils;
import app.ui.Task;
import app.ui.ViewUtils;

import org.json.JSONObject;

/**
 * Registers itself as click listener for the add image and both styled buttons, and onClick tells
 * them apart by view id.
 */
public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
	private float contentWidth = 0;
	private float screenWidth = 0;
	private LinearLayout totalLayout;
	private Button sendButton;
	private Button closeButton;
	private TextView captionText;
	private ListView listView;
	private LinearLayout enterLayout;
	private LinearLayout buttonsLayout;
	
	private ImageView addButton;			// кнопка "Добавить"
	private EditText userInfoEdit;			// поле для ввода логина/email/id
	
	/**
	 * A negative value means "not computed yet"; computeListMaxHeight caches its result here until
	 * onConfigurationChanged puts it back to -1.
	 */
	private int listMaxHeight = -1;			// максимально возможная высота списка
	/**
	 * Stays -1 when the intent has no "community_id_param", and is then sent as the "to" field
	 * unchanged.
	 */
	private int communityId = -1;			// id сообщества
	/**
	 * Holds trimmed, unique entries in the order they were added; the adapter gets this same list
	 * object, so it must only change on the UI thread with a notify after.
	 */
	private ArrayList<String> invitedUsers = new ArrayList<String>();			// список приглашаемых (emal, id, ...)
	/**
	 * Keyed by the same strings as invitedUsers, with values "true" or "false"; an entry with no
	 * key here has no result to show yet.
	 */
	private HashMap<String, String> inviteResults = new HashMap<String, String>();	// результаты приглашений (true/false)
	private ArrayList<LinearLayout> rowViews = new ArrayList<LinearLayout>();		// список
	private InvitedUsersAdapter adapter;
	
	@Override
	public void updateTitle() {
		super.updateTitle();
		setActionBarTitle("Пригласить в сообщество");
		refreshActionBar();
	}

	@Override
	public String getDebugInfo() {
		return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
	}

	/**
	 * Добавить пользователя
	 * @return false, если установить не удалось
	 */
	public boolean addUser (String userInfo) {
		if (userInfo == null) return false;		// не изменяем исходную строку!
		if (userInfo.trim().length() == 0) return false;
		
		final String trimmed = userInfo.trim();
		if (invitedUsers.contains(trimmed)) 
			return false;
		
		// Before onCreate has built the adapter nothing is added, so the list never holds rows the
		// adapter was not told about.
		if (adapter == null) {
			return false;
		}
		
		// Приглашенные пользователи
		runOnUi(this, new Runnable() {
			@Override
			public void run() {
				// The add and the notify run in the same runnable, so the adapter is told about
				// the new row as part of the same step.
				invitedUsers.add(trimmed);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
		
		// The resize runs after this, so the list grows with the new row until it reaches the
		// height limit.
		scheduleListResize();
		
		return true;
	}
	
	// рассылка инвайтов
	public static class SendInvitesTask extends Task {
		private InviteUsersToTalvovanCommunityActivity activity;
		private String endpointUrl;
		/**
		 * An empty string means no transport-level failure; onPostExecute turns a non-empty value
		 * into the "own_post_error_key" entry.
		 */
		private String errorMessage = "";
		private String statusText = "";
		private String progressTitle = "";
		private String operationLabel = "";
		private HashMap<String, String> requestParams = new HashMap<String, String>();
		/**
		 * Stays an empty map when the request fails or the body cannot be parsed.
		 */
		private HashMap<String, String> responseMap = new HashMap<String, String>();
		
		public SendInvitesTask(InviteUsersToTalvovanCommunityActivity activity, String endpointUrl,
				String progressTitle, String operationLabel, HashMap<String, String> requestParams) {
			this.activity = activity;
			this.endpointUrl = endpointUrl;
			this.progressTitle = progressTitle;
			this.operationLabel = operationLabel;
			this.requestParams = requestParams;
		}
		
		@Override
		public boolean isTaskValid() { return BaseActivity.isAlive(activity); }

		@Override
		protected void onPreExecute() {
			errorMessage = "";
			statusText = "";			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The dialog is only shown for a non-empty title, but the finally block hides it on
			// every path.
			if (progressTitle != null && progressTitle.length() > 0)
				ProgressHelper.show(progressTitle);
				
			HttpURLConnection urlConnection = null;
			try {
        		URL url = new URL(endpointUrl);
        		urlConnection = (HttpURLConnection) url.openConnection();
                ConnectionUtils.configure(urlConnection);
                urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				
				// заголовок
				String boundary = String.format("----bimv%siutbca%d", "1.11.77.3", System.currentTimeMillis());
				String contentType = "multipart/form-data; boundary=" + boundary;
				urlConnection.setRequestProperty("Content-Type", contentType);
				
				// поток
				DataOutputStream outStream = new DataOutputStream(urlConnection.getOutputStream());
				MultipartWriter.writeStart(outStream, boundary);
				
				// параметры
				boolean separatorNeeded = false;
				// Fields go out in HashMap iteration order, not insertion order. Entries with a
				// null key or value are skipped without consuming the first-field position,
				// because separatorNeeded only becomes true after a field is written.
				for (Map.Entry<String, String> entry : requestParams.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if (key == null || value == null) continue;
					
					value = StringUtils.encode(value);
					MultipartWriter.writeField(outStream, boundary, key, value, separatorNeeded);
					separatorNeeded = true;
				}
				
				// конец данных
				MultipartWriter.writeEnd(outStream, boundary);
                
                // Any code other than 200 sets a user-facing message and returns without reading
                // the body.
                int responseCode = urlConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					errorMessage = "Ошибка соединения с сервером";
					LogUtils.warn("IUTBCA", String.format("error inviting users to community %s code=%d url=%s", operationLabel, responseCode, endpointUrl));
					LogUtils.disconnect(urlConnection);
					return null;
				}
				
				// A non-empty body is parsed and returns here. An empty one sets errorMessage and
				// falls through to the disconnect and the final return.
				String response = StringUtils.readStream(urlConnection.getInputStream());
				if (response.length() != 0) {
					responseMap = parseInviteResponse(response);
					LogUtils.disconnect(urlConnection);
					return null;
				} else {
					errorMessage = "Не удалось получить ответ";
					LogUtils.warn("IUTBCA", String.format("error changing name %s - response is empty, url=%s", operationLabel, endpointUrl));
				}
				
				LogUtils.disconnect(urlConnection);
			} catch (Exception e) {
				LogUtils.logException(e);
				if (urlConnection != null)
					LogUtils.disconnect(urlConnection);
				LogUtils.error("IUTBCA", String.format("exception inviting users to community %s url=%s", operationLabel, StringUtils.orDefault(endpointUrl, "null")), e);
				errorMessage = "Ошибка отправки" + CurrentUser.formatErrorSuffix(" - не удалось сделать запрос на сервер");
				return null;
			} finally {
				ProgressHelper.hide();
			}
			
    		return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (!isTaskValid()) return;
			
			// The marker key lets applyInviteResults tell a failed request (toast only) apart from
			// an "error" reported by the server.
			if (errorMessage.length() > 0)
				responseMap.put("own_post_error_key", errorMessage);
			
			activity.applyInviteResults(responseMap);
		}
		
		// ответ: {"error": "..."} или {"users": {"<пользователь>": {"result": "true|false"}, ...}}
		public static HashMap<String, String> parseInviteResponse (String result) {
			HashMap<String, String> res = new HashMap<String, String>();
	    	
	    	try {
				JSONObject rootJson = new JSONObject(result);
				String error = JsonUtils.getString(rootJson, "error", "");
				if (error.length() > 0) {
					// ошибка - вся рассылка не удалась
					res.put("error", error);
				} else if (rootJson.has("users")) {
					JSONObject usersJson = JsonUtils.getObject(rootJson, "users", null);
					if (usersJson != null) {
						Iterator<String> it = usersJson.keys();
						while (it.hasNext()) {
							String key = it.next();
							if (key != null) {
								JSONObject userJson = JsonUtils.getObject(usersJson, key, null);
								if (userJson != null) {
									String resultProp = JsonUtils.getString(userJson, "result", "");
									// The match ignores case, and any other value, including a
									// missing "result", counts as failure.
									boolean success = resultProp.toLowerCase().equals("true");
									res.put(key, success ? "true" : "false");
								}						
							}
						}
					}
				} else {
					LogUtils.warn("IUTBCA", "error format parseResponse()=" + result);
				}
			} catch (Exception e) {
				LogUtils.logException(e);
				LogUtils.error("IUTBCA", "error except parseResponse()=" + result, e);				
			}
			
			return res;
		}
		
	}
	
	// применить результаты Invite
	public void applyInviteResults (HashMap<String, String> results) {
		String ownError = results.get("own_post_error_key");
		if (ownError != null) {
			Toast.makeText(this, ownError, Toast.LENGTH_LONG).show();
			return;
		}		
		
		boolean totalError = false;
		String errorValue = results.get("error");
		if (errorValue != null)
			totalError = true;
		
		if (totalError)
			LogUtils.warn("IUTBCA", "inviting users to community total error = " + errorValue);
		
		// иначе, смотрим на каждого пользователя
		final HashMap<String, String> map = new HashMap<String, String> ();
		for (int i = 0; i < invitedUsers.size(); i++) {
			String login = invitedUsers.get(i);
			if (!totalError) {
				String value = results.get(login);
				if (value != null && value.equals("true"))
					map.put(login, "true");
				else
					map.put(login, "false");				
			} else {
				map.put(login, "false");
			}
		}
		
		// результаты рассылки
		runOnUi(this, new Runnable() {
			@Override
			public void run() {
				// Clearing first drops results for users that are no longer in the list.
				inviteResults.clear();
				inviteResults.putAll(map);
				if (adapter != null)
					adapter.notifyDataSetChanged();				
			}
		});
	}
	
	// вычисление максимально возможной высоты списка
	public int computeListMaxHeight () {
		if (listMaxHeight < 0) {
			Point mSize = DisplayUtils.getDisplaySize (this);
			listMaxHeight = mSize.y;
			
			// "минус" высота статус-бара, который занимает небольшой отступ
			int statusBarPadding = mSize.x > mSize.y ? 40 : 60;		// это также ландшафтная и портретная ориентации
			listMaxHeight -= ViewUtils.dpToPx(statusBarPadding, this);
			
			// "минус" top большого layout'а (с учетом статус-бара)
			if (totalLayout != null) {
				Rect itemRect = new Rect();
				// When the layout is not visible this returns false, and its top is then not
				// subtracted.
				if (totalLayout.getGlobalVisibleRect(itemRect)){
					listMaxHeight -= itemRect.top;
				} 
			}
			
			// "минус" высота поля/кнопки ввода
			if (enterLayout != null) {
				// Measuring with UNSPECIFIED specs gives the view's own wanted height, whatever
				// its parent allows.
				enterLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int h = enterLayout.getMeasuredHeight();
				listMaxHeight -= enterLayout.getMeasuredHeight();
			}

			// "минус" высота кнопок
			if (buttonsLayout != null) {
				buttonsLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int h = buttonsLayout.getMeasuredHeight();
				listMaxHeight -= buttonsLayout.getMeasuredHeight();
			}
			
			// "минус" высота инструкции
			if (captionText != null) {
				captionText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int h = captionText.getMeasuredHeight();
				listMaxHeight -= captionText.getMeasuredHeight();
			}
			
		}
		return listMaxHeight;
	}
	
	// собрать параметры для рассылки
	public HashMap<String, String> buildInviteParams () {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("to", String.valueOf(communityId));
		params.put("from", String.valueOf(CurrentUser.getId()));
		
		// emails...
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < invitedUsers.size(); i++) {
			if (i > 0) sb.append(",");
			sb.append(invitedUsers.get(i));
		}
		if (sb.length() > 0)
			params.put("users", sb.toString());
		
		return params;
	}
	
	// задать параметры для кнопки
	public void styleButton (Button button, String colorHex) {
		if (button == null || colorHex == null)
			return;
		
		button.setAllCaps(false);

		Drawable norm = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
		if (norm != null) {
			BackgroundHelper.setBackground(button, norm);		// скругленные углы (обычное состояние)
			
			Drawable colored = button.getBackground().getConstantState().newDrawable().mutate();
			((GradientDrawable) colored).setColor(Color.parseColor(colorHex));
			BackgroundHelper.setBackground(button, colored);		// нажатое и фокусированное состояние
		}
		
		button.setGravity(Gravity.CENTER);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		button.setTextColor(Color.parseColor("#FFFFFF"));
		button.setIncludeFontPadding(false);
		int pd = ViewUtils.dpToPx(10, this);
		button.setPadding(pd, 0, pd, 0);
		button.setOnClickListener(this);
	}
	
	// изменить размеры списка в зависимости от количества пользователей
	public void resizeListView () {
		if (listView == null) return;
		
		// минимум - 100
		// максимум - computeListMaxHeight()
		int p100 = ViewUtils.dpToPx(100, this);
		int h = BaseActivity.getListContentHeight(listView);
		int maxHeight = computeListMaxHeight();

		if (h < p100) h = p100;
		if (h >= maxHeight) h = maxHeight;
		
		// Assumes the list's parent is a LinearLayout, since the layout params are cast to that
		// type.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
		lp.height = h;
		listView.setLayoutParams(lp);
		listView.requestLayout();
	}
	
	// запустить resizeListView по событию
	public void scheduleListResize () {
		runOnUi(this, new Runnable() {
			@Override
			public void run() {
				if (listView != null) {
					listView.post(new Runnable() {
						@Override
						public void run() {
							resizeListView ();							
						}
					});
				}				
			}
		});
	}
	
	// OnClickListener
	@Override
	public void onClick(View v) {
		if (v == null) return;
		
		switch (v.getId()) {
		case R.id.talvovanInviteUsersBtnAdd:
			
			if (userInfoEdit == null) return;
			
			// добавить
			String login = userInfoEdit.getText().toString();
			// The field is cleared only after a successful add, so blank or duplicate input stays
			// for the user to edit.
			boolean valid = addUser(login);
			if (valid) {
				userInfoEdit.setText("");				
			}
			return;
			
		case R.id.talvovanInviteUsersBtnClose:
			finish();
			return;
			
		case R.id.talvovanInviteUsersBtnSend:
			
			// The endpoint comes from CreateTalvovanCommunityActivity.getTypeLabel(2); when it is
			// null or empty, sending stops with a toast.
			String url = CreateTalvovanCommunityActivity.getTypeLabel(2);
			if (url == null || url.length() == 0) {
				Toast.makeText(this, "Нет ссылки для приглашения", Toast.LENGTH_LONG).show();
				return;
			}
			
			// параметры отправки
			url = Logger.prepareUrl(url);
			HashMap<String, String> params = buildInviteParams();
			// Fewer than 3 entries means "users" was left out because the list is empty.
			if (params.size() < 3) {
				Toast.makeText(this, "Не хватает параметров", Toast.LENGTH_LONG).show();
				return;
			}

			// обнулить значения результата отправки
			inviteResults.values().clear();
			runOnUi(this, new Runnable() {				
				@Override
				public void run() {
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			});
			
			// Задача на рассылку инвайтов
			String label = "Отправка приглашений";
	        // A new task is made per click; its onPostExecute calls back into applyInviteResults
	        // on this activity.
	        new SendInvitesTask(this, url, label, "sending invitations to " + String.valueOf(communityId), params).execute();
	        
			return;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
			scheduleListResize();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The old limit was computed for the previous screen size, so it is dropped before the
		// resize.
		listMaxHeight = -1;				// сбросить величину
		scheduleListResize();			// изменить размер
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_users_to_talvovan_community);
		
		// получаем аргументы
		Intent intent = getIntent();
		if (intent != null) {
			communityId = BundleUtils.getInt(intent, "community_id_param", -1);
		}
		
		// размер экрана и контентный регион
		screenWidth = AppSettings.getScreenWidth();
		contentWidth = screenWidth * 0.75f;
		
		// кнопки (сначала настроим цвет текста)
		sendButton = (Button) findViewById(R.id.talvovanInviteUsersBtnSend);
		ViewUtils.applyFont(sendButton);
		closeButton = (Button) findViewById(R.id.talvovanInviteUsersBtnClose);
		ViewUtils.applyFont(closeButton);
		
		// кнопка "добавить"
		addButton = (ImageView) findViewById(R.id.talvovanInviteUsersBtnAdd);
		ViewUtils.applyFont(addButton);
		addButton.setOnClickListener(this);
		
		// поле для ввода
		userInfoEdit = (EditText) findViewById(R.id.talvovanInviteUsersUserInfo);
		ViewUtils.applyFont(userInfoEdit);
		
		// общий layout
		totalLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersTotatLayout);
		
		// layout кнопок (для размеров листа)
		buttonsLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersButtonsLayout);
		
		// layout для поля ввода/кнопки (с целью вычисления макс. размера списка)
		enterLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersEnterLayout);
		
		// текст под формы с инструкцией
		captionText = (TextView) findViewById(R.id.talvovanInviteUsersCaptionText);
		ViewUtils.adjustTextSize(captionText, this, screenWidth);
		captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:");
		captionText.setTextColor(Color.parseColor("#000000"));
		
		// установка цвета для кнопок
		styleButton(sendButton, "#00B300");
		styleButton(closeButton, "#BFBFBF");
		
		// адаптер списка приглашенных пользователей
		adapter = new InvitedUsersAdapter(this, invitedUsers, inviteResults, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;
				
				// удалить пользователя
				Object tagValue = v.getTag();
				if (tagValue == null) return;
				
				// The tag is cast to String and removed from both the list and the result map; if
				// it was not in the list, nothing changes and there is no resize.
				final String user = (String)tagValue;
				runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
					@Override
					public void run() {
						// из списка пользователей
						boolean removed = invitedUsers.remove(user);
						if (removed) {
							inviteResults.remove(user);	// из списка результатов
							
							// нотить адептеру
							if (adapter != null)
								adapter.notifyDataSetChanged();
							scheduleListResize();
						}
					}
				});				
			}			
		});
		
		// сам список
		listView = (ListView) findViewById(R.id.talvovanInviteUsersListView);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		listView.setScrollbarFadingEnabled(false);
		listView.setDivider(null);
        ListStyler.apply(listView, this, true);
		listView.setAdapter(adapter);
		
		// изменить размеры списка в зависимости от количества пользователей
		scheduleListResize();
	}


}
