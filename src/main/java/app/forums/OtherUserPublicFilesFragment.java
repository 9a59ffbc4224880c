/*
 * Shows the WebDAV public-files browser for a user, organization or department element.
 * newInstance packs link parameters into the fragment arguments. onCreateView inflates and caches
 * the layout once and calls initViews. initViews reads the element key and URLs from saved state
 * or arguments, fills in missing URLs from buildPathParts and the caption from buildTitle, and
 * hands everything to a WebDavFilesView presenter. The lifecycle, back, message, configuration and
 * save callbacks then forward to that presenter, which stays null until initViews has built it.
 */
package app.forums;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import account.AccountFlags;
import app.adapter.ElementArgs;
import core.CurrentUser;
import logging.Logger;
import model.ElementCodec;
import app.elements.ElementFactory;
import app.model.ElementKinds;
import app.marks.ElementTabsController;
import app.marks.WebDavFilesView;
import app.ui.BundleUtils;
import app.ui.PathUtils;
import app.ui.ResourceStrings;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.R;

import java.util.ArrayList;
import java.util.Stack;

public class OtherUserPublicFilesFragment extends MarksBaseFragment implements View.OnClickListener {
    /**
     * Holds the container from the onCreateView call that inflated the cached view; later calls do
     * not update it.
     */
    private ViewGroup container = null;
    /**
     * Stops initViews from running twice; onCreateView resets it to false before building a fresh
     * view.
     */
    private boolean initialized = false;

    /**
     * Holds the navigation state (root, current and session paths, path stack, last action, saved
     * folder). Every forwarding method checks it for null first.
     */
    public WebDavFilesView presenter;
    /**
     * The element identity parsed in initViews. Both start at -1 there and keep that value when no
     * bundle is resolved. They feed saveState and getDescription.
     */
    private int elementId;
    private int elementType;

    /**
     * Stores every value as a string. With null linkParams the arguments bundle stays empty.
     */
    public static OtherUserPublicFilesFragment newInstance(ElementArgs.LinkParams linkParams, int folderMode) {
        Bundle bundle = new Bundle();
        if (linkParams != null) {
            bundle.putString("bundle_param_element", linkParams.elementKey);

            bundle.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", linkParams.startUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", linkParams.currentUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", linkParams.topParentUrl);

            // The element info key is written only when the link parameters carry an element.
            ElementCodec element = linkParams.element;
            if (element != null)
                bundle.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ElementCodec.serialize(element));
        }
        OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the header caption. For users (type 2), the current user's own id gives "My files",
     * mode 3 gives "Files "name"" and any other mode gives "Shared files with "name"". For other
     * types the caption is "Files " followed by a tag and the quoted element title.
     */
    public static String buildTitle(int elementId, int elementType, int folderMode) {
        String title = "";
        boolean isUser = (elementType == 2);
        if (isUser) {
            if (elementId == CurrentUser.getId()) {
                title = "Мои файлы";
            } else {
                ElementCodec element = ElementFactory.create(elementId, 2);
                String elementAccusativeTitle = ElementTabsController.getElementTitle(element);
                if (folderMode == 3)
                    title = String.format("Файлы \"%s\"", elementAccusativeTitle);
                else
                    title = String.format("Общие файлы с \"%s\"", elementAccusativeTitle);
            }
        } else {
            ElementCodec element = ElementFactory.create(elementId, elementType);
            String elementAccusativeTitle = ElementTabsController.getElementTitle(element);

            // Organizations get the community tag when the account or network is a community, and
            // the organization tag otherwise.
            boolean isOrgChart = ElementKinds.isOrganization(element);
            String tag = "отдела ";
            if (isOrgChart) {
                if (AccountFlags.isCommunityAccount() || AccountFlags.isCommunityNetwork())
                    tag = "сообщества ";
                else
                    tag = "организации ";
            } else {
                // Examples: type 1 gets the organization tag. Type 5 with group_in_org_type
                // "Отдел" keeps the department tag, because the value is lowercased before
                // comparing. Type 5 with any other value gets an empty tag, giving just "Files
                // "name"".
                if (elementType != 1) {
                    // type 10 always keeps the department caption
                    if (elementType != 10
                            && !element.getString("group_in_org_type", "").toLowerCase().equals("отдел"))
                        tag = "";
                }
                else
                    tag = "организации ";
            }
            title = String.format("Файлы %s\"%s\"", tag, elementAccusativeTitle);
        }
        return title;
    }

    /**
     * Returns the cumulative URLs from the base URL down to the element's folder, one entry per
     * path segment. It returns null when resource strings are unavailable or no config exists. It
     * also returns null for a non-organization group that lacks the files flag or is not a
     * department.
     */
    public static ArrayList<String> buildPathParts(int elementId, int elementType, int folderMode) {
        if (!ResourceStrings.isAvailable())
            return null;
        ResourceStrings.ResourceConfig currentConfig = ResourceStrings.getConfig();
        if (currentConfig == null)
            return null;
        else {
            PathUtils.UrlBuilderParts builder = new PathUtils.UrlBuilderParts();
            builder.setBase(currentConfig.getBaseUrl());
            boolean isUser = (elementType == 2);
            ArrayList<String> pathElements = new ArrayList<String>();
            if (isUser) {
                pathElements.add(ResourceStrings.getUsersRoot());
                int currentUserId = CurrentUser.getId();
                // Example: viewing user 42 while the current user is 17, in mode 0, gives the
                // segments users root, "17c", "42". In mode 3, or when 42 is the current user,
                // only "42" follows the users root.
                if (elementId == currentUserId || folderMode == 3)
                    pathElements.add(String.valueOf(elementId));
                else {
                    // shared folder: lower id with "c" suffix, then higher id
                    int comm1 = Math.min(elementId, currentUserId);
                    int comm2 = Math.max(elementId, currentUserId);
                    pathElements.add(String.format("%dc", comm1));
                    pathElements.add(String.format("%d", comm2));
                }
            }
            else {
                // Organizations use only the organization root segment, with no id appended.
                boolean isOrgChart = ElementKinds.isOrganization(elementType, elementId);
                if (isOrgChart)
                    pathElements.add(ResourceStrings.getOrganizationRoot());
                else {
                    ElementCodec element = ElementFactory.create(elementId, elementType);
                    boolean isAvailable = element.getBoolean(ElementKinds.getFilesKey(), false);
                    if (!isAvailable)
                        return null;

                    // Type 10 counts as a department without reading group_in_org_type. Other
                    // groups need that field to equal "отдел" ignoring case.
                    boolean isDepartment = false;
                    if (elementType == 10)
                        isDepartment = true;
                    else
                        isDepartment = element.getString("group_in_org_type", "").toLowerCase().equals("отдел");
                    if (!isDepartment)
                        return null;

                    pathElements.add(ResourceStrings.getGroupsRoot());
                    pathElements.add(String.valueOf(elementId));
                }
            }
            // The builder accumulates segments, so each entry extends the one before it. Segments
            // A and B give two entries: the URL through A, then the URL through A and B. The last
            // entry is the deepest folder, which initViews uses as its default start URL.
            ArrayList<String> pathItems = new ArrayList<String>();
            for (int i = 0; i < pathElements.size(); i++) {
                builder.append(pathElements.get(i));
                pathItems.add(builder.build());
            }
            return pathItems;
        }
    }

    /**
     * onStart and onPause cancel pending presenter work, and only onResume refreshes. The list
     * therefore reloads each time the fragment becomes active again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null)
            presenter.cancelAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null)
            presenter.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null)
            presenter.cancelAll();
    }

    /**
     * Writes under the same keys that initViews reads, so a restore rebuilds the presenter from
     * them. Null URLs become "" and the history stack is flattened to one string. Any exception is
     * swallowed, which can leave the bundle only partly written.
     */
    @Override
    public void saveState(Bundle state) {
        if (state == null)
            return;

        String startUrl = null;
        String currentUrl = null;
        String parentUrl = null;
        Stack<String> navigationHistory = null;
        int userFoldersMode = 0;
        // The -1 defaults stand for "no presenter". The element info key is written only when both
        // the saved folder id and type are positive.
        int currentElementId = -1;
        int currentElementType = -1;
        if (presenter != null) {
            startUrl = presenter.rootPath;
            currentUrl = presenter.currentPath;
            parentUrl = presenter.sessionPath;
            navigationHistory = presenter.pathStack;
            userFoldersMode = presenter.lastAction;
            currentElementId = presenter.savedFolderId;
            currentElementType = presenter.savedFolderType;
        }
        try {
            BundleUtils.putString(state, "bundle_param_element", ElementCodec.encode(elementType, elementId));
            BundleUtils.putString(state, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(navigationHistory));
            BundleUtils.putString(state, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(state, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(state, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(parentUrl, ""));

            BundleUtils.putInt(state, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", userFoldersMode);
            if (currentElementId > 0 && currentElementType > 0)
                BundleUtils.putString(state, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ElementCodec.encode(currentElementType, currentElementId));

        } catch (Exception e)
        {}
    }

    /**
     * Identifies the instance by its encoded element key. Before initViews has run, that key is
     * built from two zeros, because the fields still hold their Java defaults.
     */
    @Override
    public String getDescription() {
        return String.format("OtherUserPublicFilesFragment>%s", ElementCodec.encode(elementType, elementId));
    }

    /**
     * Back handling is delegated to the presenter's goBack result. Without a presenter it reports
     * false.
     */
    @Override
    public boolean isModal() {
        if (presenter != null)
            return presenter.goBack();
        else
            return false;
    }

    /**
     * The presenter sees each message first; only messages it does not handle reach the base
     * fragment.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (presenter != null)
            if (presenter.handleMessage(msg))
                return true;

        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * After a configuration change only the presenter's menu is refreshed; the list is not rebuilt
     * here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (presenter != null)
            presenter.refreshMenu();
    }

    /**
     * Inflates the layout only on the first call. Later calls reuse the cached view and just
     * invalidate it, so initViews and the presenter are built once per cached view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long startTime = Logger.timing("OUPFF.onCreateView>", 0L);
        if (getCachedView() == null) {
            this.container = container;

            View view = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
            initialized = false;
            setCachedView(view);
            initViews(view, savedInstanceState);
        } else {
            invalidateView();
        }
        Logger.timing("OUMF.onCreateView<", startTime);
        return getCachedView();
    }

    /**
     * Forwards an element change to the presenter. The change is dropped when initViews has not
     * yet built one.
     */
    public void applyElementChange(int elementType, String elementId, String elementName, String operation, ElementCodec barInfo) {
        if (presenter != null)
            presenter.performAction(elementType, elementId, elementName, operation, barInfo);
    }

    /**
     * Builds the presenter from the resolved bundle. It returns early if it already ran or no view
     * was given. It must run before any forwarding method can act, because presenter is null until
     * its end.
     */
    public void initViews(View view, Bundle savedInstanceState) {
        if (initialized)
            return;

        if (view == null) {
            return;
        }

        elementId = -1;
        elementType = -1;
        String startUrl = null;
        String currentUrl = null;
        String upUrl = null;
        Stack<String> navigationHistory = null;
        int userFoldersMode = 0;
        Bundle bundle = resolveBundle(savedInstanceState);

        if (bundle != null) {
            // The element key arrives as one encoded string; its first part is the type and its
            // second the id.
            Logger.ElementKey element = ElementCodec.parseKey(BundleUtils.getString(bundle, "bundle_param_element", ""));
            elementType = element.first;
            elementId = element.second;
            startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            upUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            navigationHistory = StringUtils.stringToStack(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
            userFoldersMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }

        // Viewing one's own files forces folders mode 1, whatever the bundle said. This also
        // changes the path and title built just below.
        if ((elementType == 2) && (elementId == CurrentUser.getId()))
            userFoldersMode = 1;

        ArrayList<String> path = buildPathParts(elementId, elementType, userFoldersMode);

        // A missing start URL takes the deepest path entry; if the path is null or empty, it stays
        // null. Current and top-parent URLs then default to the start URL, so a fresh open begins
        // at the element's own folder.
        if (startUrl == null && path != null && path.size() > 0)
            startUrl = path.get(path.size() - 1);

        if (currentUrl == null)
            currentUrl = startUrl;
        if (upUrl == null)
            upUrl = startUrl;

        String title = buildTitle(elementId, elementType, userFoldersMode);

        LinearLayout webdavPublicFilesListTotalLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout webdavPublicFilesListViewLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout webdavPublicFilesListViewUpFolderLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout webdavPublicFilesListViewCopyMoveLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView webdavPublicFilesListView = (ListView)view.findViewById(R.id.webdavPublicFilesListView);
        LinearLayout webdavPublicFilesNoItemsLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout webdavPublicFilesNoItemsCaptionLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView webdavPublicFilesNoItemsCaptionText = (TextView)view.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView webdavPublicFilesCurrentTabCaptionText = (TextView)view.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);

        ImageView webdavPublicFilesMenuBtn = (ImageView)view.findViewById(R.id.webdavPublicFilesMenuBtn);

        LinearLayout webdavPublicFilesNoFilesLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout webdavPublicFilesNoFilesCaptionTextLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView webdavPublicFilesNoFilesCaptionText = (TextView)view.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);

        RelativeLayout webdavPublicFilesUploadFileImgLayout = (RelativeLayout)view.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView webdavPublicFilesUploadFileImg = (ImageView)view.findViewById(R.id.webdavPublicFilesUploadFileImg);

        LinearLayout webdavPublicFilesPreloaderLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView webdavPublicFilesPreloaderImageView = (ImageView)view.findViewById(R.id.webdavPublicFilesPreloaderImageView);

        // The presenter gets the computed title, URLs, history, path, element and mode. It then
        // receives every view looked up above in one bindViews call, and is usable from that point
        // on.
        presenter = new WebDavFilesView(getMainActivity(), title, startUrl, currentUrl, navigationHistory, upUrl,
                path, elementId, elementType, userFoldersMode);
        presenter.bindViews(webdavPublicFilesListTotalLayout, webdavPublicFilesListViewLayout,
                webdavPublicFilesListViewUpFolderLayout, webdavPublicFilesListViewCopyMoveLayout,
                webdavPublicFilesListView,
                webdavPublicFilesNoItemsLayout, webdavPublicFilesNoItemsCaptionLayout,
                webdavPublicFilesNoItemsCaptionText, webdavPublicFilesCurrentTabCaptionText,
                webdavPublicFilesMenuBtn,
                webdavPublicFilesNoFilesLayout, webdavPublicFilesNoFilesCaptionTextLayout,
                webdavPublicFilesNoFilesCaptionText,
                webdavPublicFilesUploadFileImgLayout, webdavPublicFilesUploadFileImg,
                webdavPublicFilesPreloaderLayout, webdavPublicFilesPreloaderImageView);
    }

}
