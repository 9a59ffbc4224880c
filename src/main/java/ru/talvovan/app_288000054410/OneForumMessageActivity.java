/*
 * Screen for writing a forum message, whose logic lives in ForumMessageController. onCreate
 * inflates the layout, applies the app font to the text views, and reads from the intent the
 * action type, the element key and, for action types 1 and 2, the message ids. It then builds the
 * controller with these values and a listener that finishes the activity, and binds the views to
 * it. The title and incoming messages come from the controller, and saveState writes the action
 * type, element and message ids under the same keys onCreate reads from the intent.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import logging.Logger;

import model.ElementCodec;

import marks.ForumMessageController;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity {
     /**
      * The two parts of the element key read from "bundle_param_element": the ser id is the key's
      * first part and the num id its second; they are -1 and -2 until the intent is read.
      */
     private int elementSerId;
     private int elementNumId;
     private int actionType;
     private int tempModSerId;
     private int tempModNumId;
     /**
      * The parent, forum and topic ids are set to 0 in onCreate and reach the controller as 0.
      */
     private int tempParentSerId;
     private int tempParentNumId;
     private int tempForumId;
     private int tempTopicId;

     private ForumMessageController forumMessageController;
     
     @Override
     public void updateTitle() {
          super.updateTitle();
          String topic = "";
          // Without a controller the title becomes "" and a warning is logged.
          if (forumMessageController != null) {
               topic = forumMessageController.getTitle();
          } else {
               Logger.warn("forumMessageRepresentationController", "invalidateActionBarForActivity");
          }
          setActionBarTitle(topic);
          refreshActionBar();
     }
     
     @Override
     public boolean handleMessage(Message message) {
          // Base handling wins; otherwise the controller's answer is returned, and false is
          // returned after a warning when there is no controller.
          if (super.handleMessage(message)) {
               return true;
          }
          boolean result = false;
          if (forumMessageController != null) {
               result = forumMessageController.handleMessage(message);
          } else {
               Logger.warn("forumMessageRepresentationController", "handleMessage");
          }
          return result;
     }
     
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          final LayoutInflater inflater = getInflater(this);

          final View mainView = inflater.inflate(R.layout.activity_one_forum_message, null);
          setContentView(mainView);

          final CheckBox isImportant = (CheckBox) mainView.findViewById(R.id.oneForumMessageImportantCheckBox);
          final TextView messageTitle = (TextView) mainView.findViewById(R.id.oneForumMessageCaption);
          final EditText message = (EditText) mainView.findViewById(R.id.oneForumMessageText);
          final EditText subject = (EditText) mainView.findViewById(R.id.oneForumMessageSubjectValue);
          final ScrollView filesContainer = (ScrollView) mainView.findViewById(R.id.oneForumMessageAttachmentsScrollView);
          final FlowLayout filesLayout = (FlowLayout) mainView.findViewById(R.id.oneForumMessageAttachmentsPanel);
          final TextView saveBtn = (TextView) mainView.findViewById(R.id.oneForumMessageSaveBtnTxt);

          // Fonts are applied before the controller gets the views in bindViews.
          ViewUtils.applyFont(isImportant);
          ViewUtils.applyFont(messageTitle);
          ViewUtils.applyFont(subject);
          ViewUtils.applyFont(message);
          ViewUtils.applyFont(saveBtn);

          // Определяем тип действия
          this.actionType = -1;
          // These defaults hold when there is no intent: action -1, element ser -1 and num -2, and
          // every other id 0.
          this.elementNumId = -2;
          this.elementSerId = -1;
          this.tempModSerId = 0;
          this.tempModNumId = 0;
          this.tempParentSerId = 0;
          this.tempParentNumId = 0;
          this.tempForumId = 0;
          this.tempTopicId = 0;

          final Intent intent = getIntent();
          if (intent != null) {
               this.actionType = BundleUtils.getInt(intent, "forum_action_type", -1);
               // A missing element extra is parsed from "", and the parsed key supplies both the
               // num and the ser id.
               final Logger.ElementKey elementKey = ElementCodec.parseKey(BundleUtils.getString(intent, "bundle_param_element", ""));
               this.elementNumId = elementKey.second;
               this.elementSerId = elementKey.first;
               // Only action types 1 and 2 read the message ids; for any other type they stay 0.
               if (actionType == 1 || actionType == 2) {
                    this.tempModSerId = BundleUtils.getInt(intent, "forum_msg_ser_id", 0);
                    this.tempModNumId = BundleUtils.getInt(intent, "forum_msg_num_id", 0);
               }
          }
          

          // The controller is built after every field is set because Java passes these ints by
          // value, so later changes to the fields would not reach it.
          final ForumMessageController controller = new ForumMessageController(this, new ForumMessageController.OnFinishListener() {
               @Override
               public void onFinish() {
                    OneForumMessageActivity.this.finish();
               }
          }, actionType, elementNumId, elementSerId, tempModSerId, tempModNumId, tempParentSerId, tempParentNumId, tempForumId, tempTopicId);
          forumMessageController = controller;
          controller.bindViews(isImportant, messageTitle, subject, message, filesContainer, filesLayout, saveBtn);
     }

     @Override
     public void saveState(Bundle savedInstanceState) {
          if (savedInstanceState == null) {
               return;
          }
          
          try {
               BundleUtils.putInt(savedInstanceState, "forum_action_type", this.actionType);
               // The element is written only when both ids are positive, so the defaults -1 and -2
               // are never saved.
               if(this.elementNumId > 0 && this.elementSerId > 0) {
                    final String elementValue = ElementCodec.encode(this.elementSerId, this.elementNumId);
                    BundleUtils.putString(savedInstanceState, "bundle_param_element", elementValue);
               }
               // Zero message ids, as with action types other than 1 and 2, are left out of the
               // bundle.
               if(this.tempModSerId > 0) {
                    BundleUtils.putInt(savedInstanceState, "forum_msg_ser_id", this.tempModSerId);
               }
               if(this.tempModNumId > 0) {
                    BundleUtils.putInt(savedInstanceState, "forum_msg_num_id", this.tempModNumId);
               }
          } catch (Exception e) {
          }
     }
     
     @Override
     public String getDebugInfo() {
          // The debug text prints the element as ser:num, followed by the action type and both
          // message ids.
          return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", 
                  elementSerId, 
                  elementNumId,
                  actionType, 
                  tempModSerId, 
                  tempModNumId);
     }
}
