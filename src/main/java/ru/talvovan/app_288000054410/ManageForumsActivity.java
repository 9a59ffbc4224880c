/*
 * Shows the channel management screen: inflates the layout, finds the add-channel button, the two
 * lists, the search bar, the empty-state block and the loading indicator, and passes them all to a
 * CalendarView controller that drives them. The controller gets a callback that opens a web screen
 * for creating a new channel. Handler messages the base class does not consume, and the flag for
 * accepting events, are forwarded to the controller. The activity's own onClick does nothing.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import core.CalendarView;

import logging.Logger;

import app.ui.BundleUtils;
import app.ui.ViewUtils;
import util.WebUrls;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in onCreate; until then handleMessage only logs and returns false, and
	 * setAcceptEvents ignores the call.
	 */
	private CalendarView representationController;
	
	@Override
	public void updateTitle() {
		super.updateTitle();
		setActionBarTitle("Добавить канал");
		refreshActionBar();
	}
	
	@Override
	public String getScreenKey() { return "ManageForumsActivity"; }
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The inflated view is kept so most lookups below go through view.findViewById on the same
        // tree that becomes the content view.
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_manage_forums, null);
        setContentView(view);
		
		// layout для кнопки расширения
		LinearLayout addBtnLayout = (LinearLayout) findViewById(R.id.manageForumsAddBtnLayout);
		
		// иконка с плюсиком расширения
		TextView plusText = (TextView) findViewById(R.id.manageForumsAddBtnPlusText);
		
		// текст для расширения
		TextView addBtnText = (TextView) findViewById(R.id.manageForumsAddBtnCaptionText);
		
		// список
		ListView listView = (ListView) findViewById(R.id.manageForumsAvailableForumsListView);
		
		// текущий список (для результатов поиска)
		ListView currentSearchListView = (ListView) findViewById(R.id.manageForumsCurrentSearchListView);
		
		// layout "ничего не найдено"
		LinearLayout nothingAvailableLayout = (LinearLayout) view.findViewById(R.id.manageForumsNothingAvailableLayout);
		LinearLayout nothingFoundCaptionLayout = (LinearLayout) view.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
		TextView nothingFoundCaptionText = (TextView) view.findViewById(R.id.manageForumsNothingAvailableCaption);
		
		// поисковая строка
		LinearLayout btnSearch = (LinearLayout) view.findViewById(R.id.manageForumsBtnSearch);
		ImageView btnSearchIcon = (ImageView) view.findViewById(R.id.manageForumsImgSearch);
		EditText editSearch = (EditText) view.findViewById(R.id.manageForumsSearchText);
		ImageView btnClearImage = (ImageView) view.findViewById(R.id.manageForumsSearchTextClearImage);
		
		// индикатор загрузки
		LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.manageForumsActivityPreloaderLayout);
		ImageView preloaderImage = (ImageView) view.findViewById(R.id.manageForumsActivityPreloaderImageView);
		
		// стилизация
		ViewUtils.applyFont(plusText);
		ViewUtils.applyFont(addBtnText);
		ViewUtils.applyFont(nothingFoundCaptionText);
		ViewUtils.applyFont(editSearch);
		
		// запускаем представление
		representationController = new CalendarView(this, new CalendarView.OnAddNewListener() {
			@Override
			public void onAddNew() {
				// переходим на страницу создания нового канала
				String startUrl = Logger.prepareUrl(WebUrls.getNewChannelUrl());
				Intent intent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
				BundleUtils.putString(intent, "web_app_title_param", "Создать новый канал");
				BundleUtils.putString(intent, "web_app_start_url_param", startUrl);
				BundleUtils.putString(intent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
				BundleUtils.putString(intent, "web_app_own_urls_param", "");
				BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
				BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
				BundleUtils.putString(intent, "web_app_back_is_arrow_param", "true");
				
				BaseActivity.startActivitySafely(ManageForumsActivity.this, intent, "mfa:onAddNewClick>createNewChannel");			
			}
		});
		// The arguments are positional, and several share a type, so swapping two TextViews or
		// ImageViews would still compile while wiring the wrong views.
		representationController.bind(addBtnLayout,				// кнопка добавления нового сообщества 
				plusText, 
				addBtnText, 
				listView, 
				currentSearchListView, 
				editSearch, // поиск 
				btnClearImage, 
				nothingAvailableLayout, 
				nothingFoundCaptionText, 
				nothingFoundCaptionLayout, 
				btnSearch, 
				btnSearchIcon, 
				preloaderLayout, 
				preloaderImage
				);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// The base class gets the message first, and the controller only sees messages it did not
		// handle.
		if (super.handleMessage(msg)) return true;
		if (representationController != null)
			return representationController.handleMessage(msg);
		Logger.logNull("manageForumsRepresentationController", "handleMessage");
		return false;
	}
	
	@Override
	public void setAcceptEvents(boolean acceptEvents) {
		// принятие событий
		if (representationController != null)
			representationController.setAcceptEvents(acceptEvents);
	}

}
