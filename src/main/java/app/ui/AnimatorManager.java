/*
 * Keeps one shared, endlessly repeating ValueAnimator for each numeric id, plus a set of target
 * objects for each id, and updates every target on each animation frame. updateTarget is the entry
 * point. It builds the id's animator through createAnimator if needed, adds or removes the target
 * in that id's set, starts the animator when the set gains its first target and ends it when the
 * set empties, and then tells the owner. On each frame, the id's listener fetches its own set from
 * the static targets map, locks it, removes null entries and applies the animated value: a
 * rotation or shift for plain views, or the icons, counts, colours and visibility of badges for id
 * 333. All state is static, so every screen shares the same animators and target sets.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.adapter.IconBadge;
import app.adapter.TextBadge;
import app.counters.ForumMarks;
import model.ElementCodec;
import app.forums.MarksBaseFragment;
import app.marks.AppSettings;
import app.marks.BadgeDrawables;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.utils.AppFlags;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AnimatorManager {
    /**
     * Read only by the 333 listener. When false, the final measuring step is skipped, so no badge
     * is sized to keep room for a second count. The forum tab and forum list badges then also stop
     * swapping between two counts: they show the answers count when it is positive and otherwise
     * the unread or new count.
     */
    public static boolean enabled = true;

    /**
     * Maps each id to its animator, stored as Object. Entries are added only by createAnimator and
     * never removed here. An id that createAnimator's switch does not handle never gets an entry,
     * so updateTarget returns -1 for it and registers nothing.
     */
    public static HashMap<Integer, Object> animators = new HashMap<Integer, Object>();
    /**
     * Maps each id to the set of objects its listener updates. updateTarget stores keys as
     * autoboxed int, and the listeners look them up with (Object)111 and so on; both are Integer,
     * so the keys match. A set stays in the map even after it becomes empty.
     */
    public static HashMap<Object, HashSet<Object>> targets = new HashMap<Object, HashSet<Object>>();

    private static Runnable pendingTask = null;

    /**
     * Returns at once if the id already has an animator, so each listener is registered only once
     * per id. For an id the switch does not handle, o stays null and nothing is stored. The
     * animator is built and stored but not started; only updateTarget starts it, once a target
     * exists.
     */
    public static void createAnimator(int id) {
        Object o = AnimatorManager.animators.get(id);
        if (o != null) {
            return;
        }

        switch(id) {
            // Swinging rotation around a point below the centre.
            case 111: {
                // Goes from -10 to 10 degrees in 120 ms and back again because of REVERSE, so one
                // full swing takes 240 ms and repeats without end.
                ValueAnimator animator = ValueAnimator.ofFloat(-10f, 10f);
                animator.setDuration(120L);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(ValueAnimator.INFINITE);

                ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {

                        // The set is looked up again on every frame instead of being captured when
                        // the listener is made, so targets registered after the animator was built
                        // are picked up. Locking the set uses the same monitor as updateTarget and
                        // removeTargets, so those methods cannot change the set in the middle of
                        // this loop.
                        HashSet<Object> targets = AnimatorManager.targets.get((Object) 111);
                        if (targets != null) {
                            synchronized (targets) {
                                Iterator<Object> iterator = targets.iterator();
                                while (iterator.hasNext() == true) {
                                    Object target = iterator.next();

                                    // A null entry is removed through the iterator, the only way
                                    // to change a HashSet while iterating over it. Entries that
                                    // are not views are skipped but stay in the set.
                                    if (target == null) {
                                        iterator.remove();
                                    } else {
                                        if (target instanceof View) {
                                            View view = (View)target;
                                            // The pivot is recalculated from the current size on
                                            // every frame, so a view that changes size after it
                                            // was registered still swings about the point at half
                                            // its width and 70% of its height. For example, a 40
                                            // by 100 view pivots at (20, 70).
                                            view.setPivotX(view.getWidth() * 0.5f);
                                            view.setPivotY(view.getHeight() * 0.7f);
                                            view.setRotation((Float) animation.getAnimatedValue());
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                animator.addUpdateListener(listener);

                o = animator;
            } break;

            // Horizontal shift.
            case 222: {
                // No repeat mode is set, so the default RESTART applies: the view slides from 0 to
                // 3 pixels to the right over 620 ms, jumps back to 0 and starts again.
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 3f);
                animator.setDuration(620L);
                animator.setRepeatCount(ValueAnimator.INFINITE);

                ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {

                        HashSet<Object> targets = AnimatorManager.targets.get((Object)222);
                        if (targets != null) {
                            synchronized (targets) {
                                Iterator<Object> iterator = targets.iterator();
                                while (iterator.hasNext() == true) {
                                    Object target = iterator.next();

                                    if (target == null) {
                                        iterator.remove();
                                    } else {
                                        if (target instanceof View) {
                                            View view = (View) target;
                                            view.setTranslationX((Float)animation.getAnimatedValue());
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                animator.addUpdateListener(listener);

                o = animator;
            } break;

            // Blinking of counter badges and icons.
            case 333: {
                // With RESTART, the value climbs from -1 to 1 over 1400 ms and then jumps back to
                // -1. The default interpolator is symmetric about the midpoint, so the value turns
                // positive at about 700 ms, and each badge spends about half of every cycle in
                // each phase.
                ValueAnimator animator = ValueAnimator.ofFloat(-1f, 1f);
                animator.setDuration(1400L);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setRepeatCount(ValueAnimator.INFINITE);

                ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {

                        HashSet<Object> targets = AnimatorManager.targets.get((Object)333);
                        if (targets != null) {
                            synchronized (targets) {
                                Iterator<Object> iterator = targets.iterator();
                                while (iterator.hasNext() == true) {
                                    Object target = iterator.next();

                                    if (target == null) {
                                        iterator.remove();
                                    } else {
                                        // The positive half of the cycle shows the alternate state.
                                        boolean atleast = (Float)animation.getAnimatedValue() > 0;

                                        // Action bar and context menu icons: the tag picks a count
                                        // and a drawable for the current phase, and the final step
                                        // hides the image when either is missing.
                                        if (target instanceof ViewTag) {
                                            ViewTag viewTag = (ViewTag)target;

                                            View view = viewTag.view;
                                            if (view == null || (view instanceof ImageView) == false) {
                                                continue;
                                            }

                                            ImageView imgv = (ImageView)view;

                                            String badgeIcon = null;
                                            int count = 0;

                                            if (viewTag.tag != null) {
                                                // The tags are compared in order, and an
                                                // unrecognised tag leaves badgeIcon null and count
                                                // 0, so the view is hidden below. If the activity is
                                                // null, count stays 0 for the first three tags, and
                                                // those icons are hidden as well.
                                                if (viewTag.tag.equals("BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG") == true) {
                                                    if (viewTag.activity != null) {
                                                        count = viewTag.activity.getNewMessagesCount();
                                                    }

                                                    // Switching drawable by phase makes the icon
                                                    // alternate between two images every 700 ms for as
                                                    // long as the count stays positive.
                                                    badgeIcon = (atleast == true) ? "@drawable;vmg_menu_message_blue" : "@drawable;vmg_menu_message_yellow";

                                                } else if (viewTag.tag.equals("BA.ACTION_BAR_NEW_FORUM_MESSAGES_ICON_TAG") == true) {
                                                    if (viewTag.activity != null) {
                                                        count = viewTag.activity.getNewForumMessagesCount();
                                                    }

                                                    badgeIcon = (atleast == true) ? "@drawable;vmg_forums_blue" : "@drawable;vmg_forums_yellow";

                                                } else if (viewTag.tag.equals("BA.ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_TAG") == true) {
                                                    boolean priority = false;

                                                    if (viewTag.activity != null) {
                                                        count = viewTag.activity.getNotificationsCount();
                                                        // Priority needs both this activity's own count and
                                                        // the static important count to be positive. The two
                                                        // counts come from different sources.
                                                        priority = (count > 0) && (BaseActivity.getImportantNotificationsCount() > 0);
                                                    }

                                                    // Only the priority case with a positive phase uses
                                                    // the alert drawable. Every other combination uses
                                                    // the steady one, so the icon flashes only while
                                                    // important notifications exist.
                                                    badgeIcon = (priority == true && atleast) ?
                                                            "@drawable;vmg_main_menu_item_alert_scale=2f" :
                                                            "@drawable;vmg_menu_warning_yellow_scale=2f";

                                                } else if ((viewTag.tag.equals("BA.CONTEXT_MENU_TALVOVAN_NOTIFICATIONS_ICON_TAG") == true) ||
                                                        (viewTag.tag.equals("talvovan_notifications") == true)) {

                                                    boolean priority = false;

                                                    if (viewTag.activity != null) {
                                                        count = viewTag.activity.getNotificationsCount();
                                                        priority = (count > 0) && (BaseActivity.getImportantNotificationsCount() > 0);
                                                    }

                                                    // This tag always yields an icon. A zero count gives
                                                    // a steady white icon. A positive count without
                                                    // priority gives a steady yellow one. With priority,
                                                    // the icon alternates between white and yellow with
                                                    // the phase.
                                                    if (count == 0) {
                                                        badgeIcon = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white";
                                                        // The icon stays visible even without notifications.
                                                        count = 1;
                                                    } else {
                                                        if (priority == false) {
                                                            badgeIcon = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";

                                                        } else {
                                                            badgeIcon = (atleast == true) ?
                                                                    "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white" :
                                                                    "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
                                                        }
                                                    }
                                                }
                                            }

                                            // A badgeIcon that is set but paired with a zero count
                                            // is still hidden, so the first three tags disappear
                                            // whenever their count drops to 0.
                                            if (count == 0 || badgeIcon == null) {
                                                imgv.setVisibility(View.GONE);
                                            } else {
                                                imgv.setImageDrawable(
                                                        ResourceUtils.getDrawable(badgeIcon));
                                                imgv.setVisibility(View.VISIBLE);
                                            }

                                        } else if (target instanceof TextBadge) {
                                            // Text badges work in two stages. The tag chain sets
                                            // pastCount, futureCount and the flags. The shared
                                            // code after it then decides visibility, text,
                                            // colours, background, size and image.
                                            TextBadge badge = (TextBadge)target;

                                            String tag = badge.tag;

                                            if (badge.textView == null || badge.container == null || tag == null) {
                                                continue;
                                            }

                                            // badgeImage is used only when showImage is set.
                                            // bkgrColor is used only when badgeColors is false,
                                            // and it then gives both the background and the text
                                            // colour.
                                            String badgeImage = null;
                                            Integer bkgrColor = null;

                                            // Shows the badge even without a count, with empty text.
                                            boolean visible = false;
                                            boolean setText = true;
                                            boolean largeText = false;
                                            boolean smallText = false;
                                            boolean showImage = false;
                                            boolean showParent = false;
                                            boolean highlight = false;

                                            // Use the blinking badge colours instead of bkgrColor.
                                            boolean badgeColors = true;
                                            // Hide the badge in the positive half of the cycle.
                                            boolean hideOnBlink = false;
                                            // When true, the badge stays steady: colorField and
                                            // textColor keep the main colours in both phases, and
                                            // a bordered rounded background is used instead of the
                                            // alternating one.
                                            boolean solidDrawablesBecauseOfAnimationHiding = false;

                                            // pastCount is the number written on the badge in this
                                            // frame. futureCount at 0 or above means the badge
                                            // alternates with a second count; here that count only
                                            // sets the size. The value -1 means there is no second
                                            // count.
                                            int pastCount = 0;
                                            int futureCount = -1;

                                            // Shows the important count with no text and hides the
                                            // badge in the positive phase, so it blinks at half
                                            // the cycle while the count is positive.
                                            if (tag.equals("BA.ACTION_BAR_MAIN_MENU_ICON_TAG")) {
                                                pastCount = BaseActivity.getImportantNotificationsCount();

                                                hideOnBlink = true;
                                                setText = false;

                                            } else if (tag.equals("CMMA.NEW_VERSION_ICON_TAG")) {
                                                // visible shows the badge with empty text when there
                                                // are changes or a new version. If the new version
                                                // is not yet seen, the badge is solid and steady,
                                                // red-flagged by BADGE_COLOR when the version is
                                                // required and BADGE_ALT_COLOR otherwise. Once seen,
                                                // or when only changes exist, it keeps the
                                                // alternating colours and hides in the positive
                                                // phase.
                                                boolean isNewVersion = AppFlags.isNewVersionAvailable();
                                                int avalaChange = StateUtils.getChangesCount();

                                                visible = (avalaChange > 0) || isNewVersion;
                                                if (isNewVersion) {
                                                    badgeColors = AppFlags.isNewVersionSeen();
                                                    solidDrawablesBecauseOfAnimationHiding = !badgeColors;

                                                    if (solidDrawablesBecauseOfAnimationHiding == true) {
                                                        bkgrColor = AppFlags.isNewVersionRequired() ?
                                                                BaseActivity.BADGE_COLOR :
                                                                BaseActivity.BADGE_ALT_COLOR;
                                                    }

                                                    hideOnBlink = badgeColors;
                                                } else {
                                                    hideOnBlink = true;
                                                }

                                                badgeImage = "@drawable;vmg_upgrade_white";
                                                smallText = true;
                                                showImage = true;

                                            } else if (tag.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM") == true) {
                                                // Visibility is the only flag set here, so the badge
                                                // shows empty text, keeps the alternating colours
                                                // and never hides on the blink.
                                                visible = (StateUtils.getChangesCount() > 0) || AppFlags.isNewVersionAvailable();

                                            } else if (tag.equals("talvovan_notifications") == true) {
                                                // Example: 2 important and 5 total notifications. In
                                                // the negative phase the badge shows 2, with
                                                // futureCount 5. In the positive phase it shows 5,
                                                // with futureCount 2. The badge therefore alternates
                                                // 2 and 5 along with its colours. With no important
                                                // notifications, it shows 5 steadily in the
                                                // alternate colour.
                                                if (badge.owner != null && (badge.owner instanceof BaseActivity) == true) {
                                                    pastCount = BaseActivity.getImportantNotificationsCount();

                                                    int notifications = ((BaseActivity)badge.owner).getNotificationsCount();

                                                    badgeColors = (pastCount > 0);
                                                    if (badgeColors == true) {
                                                        if (atleast == false) {
                                                            futureCount = notifications;
                                                        } else {
                                                            futureCount = pastCount;
                                                            pastCount = notifications;
                                                        }
                                                    } else {
                                                        pastCount = notifications;
                                                    }
                                                }

                                            } else if (tag.equals("my_attention_on") == true) {
                                                // Both attention tags read a static count and keep
                                                // the default flags, so a positive count alternates
                                                // colours while the number stays the same.
                                                pastCount = ElementCodec.getMyAttentionCount();

                                            } else if (tag.equals("attention_on") == true) {
                                                pastCount = ElementCodec.getAttentionCount();

                                            } else if (tag.equals("CMMA.TAB_CONTACTS_TAG") == true) {
                                                pastCount = BaseActivity.getContactsCount();

                                            } else if (tag.equals("CMMA.TAB_MESSAGES_HISTORY_TAG") == true) {
                                                // The two counts swap with the phase: the negative
                                                // phase shows the history count and the positive
                                                // phase shows the new count. badgeColors stays true,
                                                // so the colours alternate too.
                                                if (badge.owner != null && (badge.owner instanceof BaseActivity) == true) {
                                                    if (atleast == true) {
                                                        pastCount = ((BaseActivity)badge.owner).getNewMessagesCount();
                                                        futureCount = ((BaseActivity)badge.owner).getHistoryMessagesCount();
                                                    } else {
                                                        pastCount = ((BaseActivity)badge.owner).getHistoryMessagesCount();
                                                        futureCount = ((BaseActivity)badge.owner).getNewMessagesCount();
                                                    }
                                                }

                                            } else if (tag.equals("CMMA.TAB_FORUMS_TAG") == true) {
                                                // With answers present and enabled set, the negative
                                                // phase shows answers and the positive phase shows
                                                // new messages. With no answers, the new messages
                                                // count is shown steadily in the alternate colour.
                                                // When disabled, a positive answers count is shown
                                                // alone with alternating colours.
                                                if (badge.owner != null && (badge.owner instanceof BaseActivity) == true) {
                                                    pastCount = ((BaseActivity)badge.owner).getForumAnswersCount();
                                                    int messages = ((BaseActivity)badge.owner).getNewForumMessagesCount();

                                                    badgeColors = (pastCount > 0);

                                                    if (AnimatorManager.enabled == true) {
                                                        if (badgeColors == true) {
                                                            if (atleast == false) {
                                                                futureCount = messages;
                                                            } else {
                                                                futureCount = pastCount;
                                                                pastCount = messages;
                                                            }
                                                        } else {
                                                            pastCount = messages;
                                                        }
                                                    } else if (badgeColors == false) {
                                                        pastCount = messages;
                                                    }
                                                }

                                            } else if (tag.equals("CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG")) {
                                                // The count is static, but it is read only when the
                                                // owner is a BaseActivity. Otherwise pastCount stays
                                                // 0 and the badge hides.
                                                if (badge.owner != null && (badge.owner instanceof BaseActivity) == true) {
                                                    pastCount = BaseActivity.getImportantNotificationsCount();
                                                }

                                            } else if (tag.startsWith("ALARMS_NOTIFICATIONS_ICON_TAG") == true) {
                                                // Whatever rest() returns after readUntil(">")
                                                // selects the count. An empty rest uses the overall
                                                // active mark count. Otherwise the text is parsed
                                                // into a pair, and alarms are counted only when both
                                                // parts are positive; any other result leaves 0 and
                                                // hides the badge.
                                                StringUtils.LineReader lineReader = new StringUtils.LineReader(tag);
                                                lineReader.readUntil(">");

                                                String idsTag = lineReader.rest();
                                                if (idsTag.length() <= 0) {
                                                    pastCount = ElementCodec.getActiveMarkCount();
                                                } else {
                                                    ElementCodec.CountPair countPair = ElementCodec.parsePair(idsTag);
                                                    if (countPair != null && countPair.first > 0) {
                                                        if (countPair.second > 0) {
                                                            pastCount = ElementCodec.countAlarms(countPair.second, countPair.first);
                                                        }
                                                    }
                                                }

                                            } else if (tag.equals("MHELA.UNREAD_MSGS_ICON_TAG")) {
                                                // The count comes from the element stored as the
                                                // container's view tag. showParent makes hiding and
                                                // showing apply to the parent view as well, so a row
                                                // can collapse entirely.
                                                Object element = badge.container.getTag();
                                                if (element != null && (element instanceof ElementCodec) == true) {
                                                    pastCount = ((ElementCodec)element).getUnreadCount(1);
                                                    largeText = (pastCount > 0);
                                                }

                                                showParent = true;

                                            } else if (tag.equals("FLA.UNREAD_FORUM_MSGS_ICON_TAG")) {
                                                // This badge runs the other way from the tab badges.
                                                // With answers present and enabled set, the negative
                                                // phase shows answers and the positive phase shows
                                                // unread. With no answers, unread is shown steadily
                                                // in the alternate colour. highlight is passed on to
                                                // the sizing call.
                                                Object element = badge.container.getTag();
                                                if (element != null && (element instanceof ElementCodec) == true) {
                                                    ElementCodec elementCodec = (ElementCodec)element;

                                                    pastCount = ForumMarks.getUnreadCount(elementCodec);
                                                    if (pastCount > 0) {
                                                        int answers = ForumMarks.getAnswersCount(elementCodec);

                                                        badgeColors = (answers > 0);
                                                        if (AnimatorManager.enabled == true) {
                                                            if (badgeColors == true) {
                                                                if (atleast == true) {
                                                                    futureCount = answers;
                                                                } else {
                                                                    futureCount = pastCount;
                                                                    pastCount = answers;
                                                                }
                                                            }
                                                        } else if (badgeColors == true) {
                                                            pastCount = answers;
                                                        }

                                                        highlight = true;
                                                    } else {
                                                        // With no unread messages, pastCount is forced to 0
                                                        // and futureCount stays -1, so the badge is hidden
                                                        // below.
                                                        pastCount = 0;
                                                    }
                                                }

                                            } else if (tag.equals("CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG") ||
                                                    tag.equals("CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG")) {
                                                // largeText depends only on the count, so it is set
                                                // even when the container tag is not an ElementCodec
                                                // and the count stays 0.
                                                Object element = badge.container.getTag();
                                                if (element != null && (element instanceof ElementCodec) == true) {
                                                    pastCount = ((ElementCodec)element).getUnreadCount(1);
                                                }

                                                largeText = (pastCount > 0);

                                            } else if (tag.equals("OERC.ELEMENT_TAB_MESSAGES_TAG")) {
                                                if (badge.owner != null && (badge.owner instanceof ElementCodec)) {
                                                    pastCount = ((ElementCodec)badge.owner).getUnreadCount(1);
                                                }

                                            } else if (tag.equals("OERC.ELEMENT_TAB_FORUM_TAG")) {
                                                // Answers alternate with unread: the negative phase
                                                // shows answers and the positive phase shows unread.
                                                // With no unread messages, badgeColors is cleared
                                                // and pastCount stays 0, so the badge hides.
                                                if (badge.owner != null && (badge.owner instanceof ElementCodec)) {
                                                    ElementCodec elementCodec = (ElementCodec)badge.owner;

                                                    int count = ForumMarks.getUnreadCount(elementCodec, true);
                                                    if (count > 0) {
                                                        pastCount = ForumMarks.getAnswersCount(elementCodec, true);
                                                        badgeColors = (pastCount > 0);

                                                        if (badgeColors == true) {
                                                            if (atleast == false) {
                                                                futureCount = count;
                                                            } else {
                                                                futureCount = pastCount;
                                                                pastCount = count;
                                                            }
                                                        } else {
                                                            pastCount = count;
                                                        }
                                                    } else {
                                                        badgeColors = false;
                                                    }
                                                }
                                            }

                                            // A badge is shown if it is forced visible or has any
                                            // positive count. Tags that match no branch keep
                                            // visible false and pastCount 0, so they are always
                                            // hidden.
                                            boolean show = (visible == true) || (pastCount > 0) || (futureCount > 0);
                                            if (show == false) {
                                                // When hidden, the old number is cleared only for
                                                // badges that write text. The main menu icon never
                                                // touches its text.
                                                if (setText == true) {
                                                    badge.textView.setText("");
                                                }

                                                badge.container.setVisibility(View.GONE);

                                                if (showParent == true) {
                                                    ((View)badge.container.getParent()).setVisibility(View.GONE);
                                                }
                                                continue;
                                            }

                                            String content = StringUtils.formatCount(pastCount);

                                            if (visible == true) {
                                                // A forced-visible badge shows no number even if
                                                // pastCount is positive, because content is emptied
                                                // after formatting.
                                                content = "";
                                            }

                                            // The negative phase, or the steady flag, uses the
                                            // main badge and text colours. The positive phase uses
                                            // the alternate pair.
                                            int colorField = solidDrawablesBecauseOfAnimationHiding != false || atleast == false ?
                                                    BaseActivity.BADGE_COLOR : BaseActivity.BADGE_ALT_COLOR;

                                            int textColor = solidDrawablesBecauseOfAnimationHiding != false || atleast == false ? BaseActivity.BADGE_TEXT_COLOR : BaseActivity.BADGE_ALT_TEXT_COLOR;
                                            Drawable bkrgDrawable = null;

                                            // In alternating mode, the negative phase draws a
                                            // rounded background with a one-pixel border and the
                                            // positive phase a plain solid one, so shape and
                                            // colour change together. Badges without alternating
                                            // colours get one solid background: bkgrColor if set,
                                            // otherwise the alternate colour.
                                            if (badgeColors == true) {
                                                if (solidDrawablesBecauseOfAnimationHiding == false) {
                                                    bkrgDrawable = atleast == false ?
                                                            new BadgeDrawables.RoundedDrawable(colorField,
                                                                    BaseActivity.BADGE_BORDER_COLOR, 1) :
                                                            new BadgeDrawables.SolidDrawable(colorField);
                                                } else {
                                                    bkrgDrawable = new BadgeDrawables.RoundedDrawable(colorField,
                                                            BaseActivity.BADGE_BORDER_COLOR, 1);
                                                }
                                            } else if (bkgrColor != null) {
                                                // Text colour equals the background here. Only the
                                                // new-version badge sets bkgrColor, and its content
                                                // is always empty.
                                                textColor = bkgrColor;

                                                bkrgDrawable = new BadgeDrawables.SolidDrawable(bkgrColor);
                                            } else {
                                                bkrgDrawable = new BadgeDrawables.SolidDrawable(BaseActivity.BADGE_ALT_COLOR);

                                                textColor = BaseActivity.BADGE_ALT_TEXT_COLOR;
                                            }

                                            if (setText == true) {
                                                badge.textView.setText(content);

                                                badge.textView.setTextColor(textColor);

                                                // largeText scales the app text size by 5/6 and
                                                // smallText by 3.5/6. For example, a size of 18
                                                // gives 15 and 10.5 respectively. Font padding is
                                                // removed so the number fits the badge height.
                                                if (largeText == true) {
                                                    ViewUtils.applyFont(badge.textView, (Context)badge.owner);
                                                    badge.textView.setIncludeFontPadding(false);
                                                    ViewUtils.setTextSize(badge.textView, AppSettings.getTextSize() * 5.0f / 6.0f);
                                                    ViewUtils.applyFont(badge.textView, (Context)badge.owner);

                                                } else if (smallText == true) {
                                                    ViewUtils.applyFont(badge.textView, (Context)badge.owner);
                                                    badge.textView.setIncludeFontPadding(false);
                                                    ViewUtils.setTextSize(badge.textView, AppSettings.getTextSize() * 3.5f / 6.0f);
                                                    ViewUtils.applyFont(badge.textView, (Context)badge.owner);
                                                }

                                                // Example with counts 2 and 15. In the negative
                                                // phase, "2" is shown but measured as "15". In the
                                                // positive phase, "15" is shown and measured
                                                // directly. The badge keeps the same size in both
                                                // phases instead of jumping. makeMeasureSpec(0, 0)
                                                // is UNSPECIFIED, so the measure gives the text's
                                                // natural size.
                                                if (AnimatorManager.enabled == true && futureCount >= 0) {
                                                    int actualSpaceWidth = 0;
                                                    int actualSpaceHeight = 0;

                                                    if (atleast == true) {
                                                        // In the positive phase, the text shown is the one
                                                        // the negative phase measured as its future count,
                                                        // so measuring the current text yields the same
                                                        // size.
                                                        badge.textView.setText(content);
                                                        badge.textView.measure(
                                                                View.MeasureSpec.makeMeasureSpec(0, 0),
                                                                View.MeasureSpec.makeMeasureSpec(0, 0));
                                                        actualSpaceHeight = badge.textView.getMeasuredHeight();
                                                        actualSpaceWidth = badge.textView.getMeasuredWidth();

                                                    } else {
                                                        // Measure with the other count so the badge keeps its size while blinking.
                                                        String futureContent = StringUtils.formatCount(futureCount);
                                                        badge.textView.setText(futureContent);
                                                        badge.textView.measure(
                                                                View.MeasureSpec.makeMeasureSpec(0, 0),
                                                                View.MeasureSpec.makeMeasureSpec(0, 0));
                                                        actualSpaceHeight = badge.textView.getMeasuredHeight();
                                                        actualSpaceWidth = badge.textView.getMeasuredWidth();

                                                        badge.textView.setText(content);
                                                    }

                                                    // Without a second count, or when disabled, fitBadge
                                                    // sizes the badge from the text view as it now
                                                    // stands.
                                                    BaseActivity.resizeBadge(badge.container, actualSpaceHeight, actualSpaceWidth, highlight);
                                                } else {
                                                    BaseActivity.fitBadge(badge.container, badge.textView, highlight);
                                                }
                                            }

                                            // Badges with hideOnBlink are hidden for the whole
                                            // positive phase. All others are shown in both phases.
                                            // The background is set before the container becomes
                                            // visible, and requestLayout applies any size change
                                            // made above.
                                            if (atleast == false || hideOnBlink == false) {
                                                BackgroundHelper.setBackground(badge.container, bkrgDrawable);
                                                badge.container.setVisibility(View.VISIBLE);

                                                badge.container.requestLayout();

                                                // The side image is touched only when the tag asked
                                                // for one and the badge has an image view. A null
                                                // image hides that view.
                                                if (showImage == true && badge.imageView != null) {
                                                    if (badgeImage != null) {
                                                        badge.imageView.setImageDrawable(
                                                                ResourceUtils.getDrawable(badgeImage));
                                                    }

                                                    badge.imageView.setVisibility(
                                                            (badgeImage != null) ? View.VISIBLE : View.GONE);
                                                }

                                                if (showParent == true) {
                                                    ((View)badge.container.getParent()).setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                badge.container.setVisibility(View.GONE);
                                            }

                                        } else if (target instanceof IconBadge) {
                                            // Icon badges need all three views. A null tag hides
                                            // the container. Every tag except the main menu
                                            // new-version item leaves badgeIcon null, so those
                                            // badges are hidden too.
                                            IconBadge iconBadge = (IconBadge)target;

                                            String tag = iconBadge.tag;

                                            if (iconBadge.container == null || iconBadge.textView == null || iconBadge.imageView == null) {
                                                continue;
                                            }

                                            if (tag == null) {
                                                iconBadge.container.setVisibility(View.GONE);
                                                continue;
                                            }

                                            String badgeIcon = null;
                                            Integer imageColor = null;

                                            // White is the default text colour. The branches below
                                            // override it only in the cases that need the badge
                                            // colour.
                                            int textColor = Color.parseColor("#ffffff");

                                            if (tag.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM") == true) {
                                                boolean isNewVersion = AppFlags.isNewVersionAvailable();
                                                int avalaChange = StateUtils.getChangesCount();
                                                boolean showImage = (avalaChange > 0) || isNewVersion;

                                                // Example: a required new version not yet seen gives
                                                // priority false and showBackground true, so the
                                                // icon is steady on BADGE_COLOR with BADGE_COLOR
                                                // text. When seen, or when only changes exist,
                                                // priority is true and the background alternates
                                                // between the alternate colour (positive phase) and
                                                // BADGE_COLOR (negative phase).
                                                boolean priority = isNewVersion ? AppFlags.isNewVersionSeen() : showImage;
                                                boolean showBackground = (priority == false) ? AppFlags.isNewVersionRequired() : false;

                                                if (showImage == true) {
                                                    imageColor = (showBackground == true) ? BaseActivity.BADGE_COLOR : BaseActivity.BADGE_ALT_COLOR;
                                                    badgeIcon = "@drawable;vmg_empty_scale=2f;vmg_upgrade_white";
                                                    if (priority == true) {
                                                        imageColor = (atleast == true) ? BaseActivity.BADGE_ALT_COLOR : BaseActivity.BADGE_COLOR;
                                                        if (atleast == false) {
                                                            textColor = BaseActivity.BADGE_COLOR;
                                                        }

                                                    } else if (showBackground == true) {
                                                        textColor = BaseActivity.BADGE_COLOR;
                                                    }
                                                }
                                            }

                                            if (badgeIcon == null) {
                                                iconBadge.container.setVisibility(View.GONE);

                                            } else {
                                                iconBadge.container.setVisibility(View.VISIBLE);
                                                iconBadge.imageView.setImageDrawable(
                                                        ResourceUtils.getDrawable(badgeIcon));

                                                // A null colour clears the image view's background,
                                                // so no solid fill from an earlier frame remains.
                                                if (imageColor == null) {
                                                    BackgroundHelper.setBackground(iconBadge.imageView, null);
                                                } else {
                                                    BackgroundHelper.setBackground(iconBadge.imageView, new BadgeDrawables.SolidDrawable(imageColor));
                                                }

                                                iconBadge.textView.setTextColor(textColor);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                animator.addUpdateListener(listener);

                o = animator;
            } break;

            // Rotation in 30 degree steps.
            case 444: {
                // Integer steps 0 to 11 over 1080 ms with a linear interpolator give 90 ms per
                // step. Multiplied by 30 below, this gives a clock-like rotation through 0 to 330
                // degrees in 30-degree jumps.
                ValueAnimator animator = ValueAnimator.ofInt(0, 11);
                animator.setDuration(1080L);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());

                ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {

                        HashSet<Object> targets = AnimatorManager.targets.get((Object)444);
                        if (targets != null) {
                            synchronized (targets) {
                                Iterator<Object> iterator = targets.iterator();
                                while (iterator.hasNext() == true) {
                                    Object target = iterator.next();

                                    if (target == null) {
                                        iterator.remove();
                                    } else {
                                        if (target instanceof View) {
                                            View view = (View)target;
                                            // The pivot is the view's centre, recalculated each
                                            // frame, so resizing does not shift the axis of
                                            // rotation.
                                            view.setPivotX(view.getWidth() * 0.5f);
                                            view.setPivotY(view.getHeight() * 0.5f);
                                            view.setRotation((Integer) animation.getAnimatedValue() * 30f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                animator.addUpdateListener(listener);

                o = animator;
            } break;

            // Continuous rotation driven by the clock.
            case 555: {
                // The animated value is ignored for this id. The animator only supplies frame
                // callbacks, and the angle comes from the wall clock instead.
                ValueAnimator animator = ValueAnimator.ofInt(0, 11);
                animator.setDuration(2000L);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());

                ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {

                        HashSet<Object> targets = AnimatorManager.targets.get((Object)555);
                        if (targets != null) {
                            synchronized (targets) {
                                Iterator<Object> iterator = targets.iterator();
                                while (iterator.hasNext() == true) {
                                    Object target = iterator.next();

                                    if (target == null) {
                                        iterator.remove();
                                    } else {
                                        if (target instanceof View) {
                                            View view = (View)target;
                                            view.setPivotX(view.getWidth() * 0.5f);
                                            view.setPivotY(view.getHeight() * 0.5f);
                                            // The angle is the position within a 2000 ms period of
                                            // the current time. For example, a time ending in 500
                                            // ms gives 500 / 2000 × 360 = 90 degrees. Every target
                                            // therefore shows the same angle, whenever it was
                                            // registered.
                                            view.setRotation((System.currentTimeMillis() % 2000) / (float)2000 * 360f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                animator.addUpdateListener(listener);

                o = animator;
            } break;
        }

        // Only ids handled by the switch are stored. An unknown id leaves the map unchanged, so
        // later calls keep returning early.
        if (o != null) {
            AnimatorManager.animators.put(id, o);
        }
    }

    /**
     * Returns without doing anything for a null or empty collection, an id with no animator, or an
     * id with no set. The removal runs under the set's lock, like the listener's loop. This method
     * never ends the animator, even if the set becomes empty; the next updateTarget call for that
     * id checks the size and ends it.
     */
    public static void removeTargets(int type, Collection<Object> targets, String tag)  {
        if (targets == null || targets.size() == 0) {
            return;
        }

        Object o = AnimatorManager.animators.get(type);
        if (o == null) {
            return;
        }

        HashSet<Object> set = AnimatorManager.targets.get(type);
        if (set == null)  {
            return;
        }

        synchronized (set) {
            set.removeAll(targets);
        }
    }

    /**
     * Returns 1 when a new target was added, 0 when an existing one was removed, and -1 in every
     * other case: a null target, an id with no animator, a duplicate add, or removing something
     * absent. The owner is still told about the call whenever the target is not null and the
     * animator exists, even if nothing changed.
     */
    public static int updateTarget(int id, Object target, boolean add, String tag, Object owner) {
        int changeStatus = -1;

        if (target == null) {
            return changeStatus;
        }

        // Building the animator first means the first registration for an id works without any
        // separate setup call. Repeated calls are cheap because createAnimator returns early.
        AnimatorManager.createAnimator(id);

        Object o = animators.get(id);
        if (o == null) {
            return changeStatus;
        }

        HashSet<Object> set = AnimatorManager.targets.get(id);
        // A set is created only when adding. Removing from an id that never had targets leaves set
        // null and skips the start and stop logic.
        if (set == null && add == true) {
            set = new HashSet<Object>();
        }

        if (set != null) {
            synchronized (set) {
                if (add == true) {
                    if (set.add(target) == true) {
                        changeStatus = 1;
                    }
                } else {
                    if (set.remove(target) == true) {
                        changeStatus = 0;
                    }
                }

                // The put runs after every add or remove, so a newly created set becomes visible
                // to the listener. An existing set is simply stored again under the same key.
                AnimatorManager.targets.put(id, set);
            }

            if (o instanceof ValueAnimator) {
                ValueAnimator valueAnimator = (ValueAnimator)o;
                // The animator runs only while at least one target is registered: it starts when
                // the first target arrives and ends when the last one is removed here. Empty sets
                // therefore cost no frame callbacks.
                boolean startAnimation = set.size() != 0;

                if (valueAnimator.isStarted() == true) {
                    if (startAnimation == false) {
                        valueAnimator.end();
                    }
                } else {
                    if (startAnimation == true) {
                        valueAnimator.start();
                    }
                }
            }
        }

        // The owner is told after the set and the animator are updated, so it sees the new state.
        // Owners of other types are ignored.
        if (owner != null) {
            if (owner instanceof MarksBaseFragment) {
                ((MarksBaseFragment)owner).updateTarget(id, target, add);

            } else if (owner instanceof BaseActivity ) {
                ((BaseActivity)owner).onAnimationTargetChanged(id, target, add);
            }
        }

        return changeStatus;
    }
}
