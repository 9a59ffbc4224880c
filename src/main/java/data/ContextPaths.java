package data;

import java.util.ArrayList;

import account.AccountFlags;
import app.elements.ElementFactory;
import app.model.ElementKinds;
import app.ui.PathUtils;
import app.ui.ResourceStrings;
import core.CurrentUser;
import model.ElementCodec;

/**
 * The public-files folder of each files context of an element (the action codes of the files
 * menu): 2 the files shared with a user, 3 a user's files, 4 and 5 a department's, 6 the
 * organization's (community's), 7 the current user's own, 1 the element's own.
 */
public class ContextPaths {

    /**
     * The URLs from the server's root down to the context's folder, one a segment ("users",
     * "users/7c", "users/7c/42"); null when no WebDAV server is set.
     */
    public static ArrayList<String> getPaths(int elementId, int elementType, int action) {
        ResourceStrings.ResourceConfig config = ResourceStrings.getConfig();
        if (config == null) {
            return null;
        }
        ArrayList<String> segments = new ArrayList<String>();
        int me = CurrentUser.getId();
        if (action == 7 || (elementType == 2 && elementId == me)) {
            segments.add(ResourceStrings.getUsersRoot());
            segments.add(String.valueOf(me));
        } else if (elementType == 2 && action == 3) {
            segments.add(ResourceStrings.getUsersRoot());
            segments.add(String.valueOf(elementId));
        } else if (elementType == 2) {
            // Both users build the same folder: lower id with "c", then the higher id.
            segments.add(ResourceStrings.getUsersRoot());
            segments.add(Math.min(elementId, me) + "c");
            segments.add(String.valueOf(Math.max(elementId, me)));
        } else if (action == 6 || ElementKinds.isOrganization(elementType, elementId)) {
            segments.add(ResourceStrings.getOrganizationRoot());
        } else {
            segments.add(ResourceStrings.getGroupsRoot());
            segments.add(String.valueOf(elementId));
        }
        PathUtils.UrlBuilderParts builder = new PathUtils.UrlBuilderParts();
        builder.setBase(config.getBaseUrl());
        ArrayList<String> paths = new ArrayList<String>();
        for (String segment : segments) {
            builder.append(segment);
            paths.add(builder.build());
        }
        return paths;
    }

    /** The caption of the context's folder, as the files menu names it. */
    public static String getTitle(int elementId, int elementType, int action) {
        if (action == 7 || (elementType == 2 && elementId == CurrentUser.getId())) {
            return "Мои файлы";
        }
        ElementCodec element = ElementFactory.create(elementId, elementType);
        String name = element == null ? String.valueOf(elementId) : element.getTitle();
        if (elementType == 2) {
            return String.format(action == 3 ? "Файлы \"%s\"" : "Общие файлы с \"%s\"", name);
        }
        if (action == 6 || ElementKinds.isOrganization(elementType, elementId)) {
            String kind = AccountFlags.isCommunityAccount() || AccountFlags.isCommunityNetwork() ? "сообщества" : "организации";
            return String.format("Файлы %s \"%s\"", kind, name);
        }
        return String.format("Файлы отдела \"%s\"", name);
    }
}
