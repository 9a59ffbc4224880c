/*
 * Builds and manages a horizontal row of tab views inside a LinearLayout that sits in a
 * HorizontalScrollView. init supplies the container, scroll view, width mode and the two
 * background colors, and must run first, because adding tabs is skipped while no container is set.
 * addTab and addTabView create each view through a TabViewFactory, tag it with its string and wrap
 * its click listener so that selection is tracked here. layoutTabs then measures the visible tabs
 * and assigns each a width and a shared height. The selected index is the state that ties clicks,
 * tag lookups and background coloring together.
 */
package app.marks;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.ui.LogUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import app.drafts.PointProvider;
import app.tabs.TabViewFactory;
import app.util.StringUtils;

public class TabBar {
    private BaseActivity host = null;
    private String info = null;
    /**
     * Width mode read by layoutTabs: 0 keeps measured widths and widens them to fill spare space,
     * 1 divides the available width equally, and any other value leaves the measured widths
     * unchanged.
     */
    private int distribution = 0;
    private int normalColor;
    private int selectedColor;
    /**
     * Index into tabs of the highlighted tab, or -1 when none is selected; clearTabs resets it to
     * -1.
     */
    private int selectedIndex = -1;
    private LinearLayout tabContainer;
    private HorizontalScrollView scrollView;
    /**
     * Created lazily by the first added tab, so null means no tab has been added yet; these
     * indexes are the ones used by selection and getTabAt.
     */
    private ArrayList<LinearLayout> tabs;
    private PointProvider sizeProvider;

    /**
     * Uses sizeProvider when one is set and otherwise the host activity's screen size, so host
     * must have been given to init first.
     */
    private Point getAvailableSize() {
        if (sizeProvider != null) {
            return sizeProvider.getPoint();
        }
        return host.getScreenSize();
    }

    private String debugInfo() {
        return String.format("info=%s", StringUtils.orDefault(info, "(null)"));
    }

    private int indexOfTab(View tab) {
        if (tab == null || tabs == null) {
            return -1;
        }
        return tabs.indexOf(tab);
    }

    /**
     * Repaints every tab: the one at selectedIndex gets selectedColor and the rest get
     * normalColor.
     */
    private void updateSelectionColors() {
        if (tabs == null) {
            return;
        }
        int count = tabs.size();
        int i = 0;
        while (i < count) {
            LinearLayout tab = tabs.get(i);
            if (tab != null) {
                tab.setBackgroundColor(i == selectedIndex ? selectedColor : normalColor);
            }
            i = i + 1;
        }
    }

    /**
     * A view that is not in the list yields -1, which setSelectedIndex ignores.
     */
    private void selectTabView(View view) {
        if (tabs == null) {
            return;
        }
        setSelectedIndex(tabs.indexOf(view));
    }

    public void addTab(String tag, View.OnClickListener listener, TabViewFactory factory) {
        addTabView(tag, listener, factory, true, true);
    }

    /**
     * Nothing is added when init has not set a container, when factory is null, or when the
     * factory returns null. Hidden tabs stay in the list and keep their index; only layoutTabs
     * skips them.
     */
    public void addTabView(String tag, final View.OnClickListener listener, TabViewFactory factory, boolean visible, boolean enabled) {
        if (tabContainer != null && factory != null) {
            View tab = factory.createView(tag, enabled);
            if (tab != null) {
                tab.setTag(tag);
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read before selectTabView changes selectedIndex, so a tap on the tab
                        // that is already selected does not call the caller's listener, while a
                        // tap on another tab selects it first and then calls the listener.
                        boolean selected = indexOfTab(view) == selectedIndex;
                        if (view != null) {
                            selectTabView(view);
                        }
                        if (!selected) {
                            listener.onClick(view);
                        }
                    }
                });
                tabContainer.addView(tab);
                if (tabs == null) {
                    tabs = new ArrayList();
                }
                tab.setEnabled(enabled);
                tab.setVisibility(visible ? View.VISIBLE : View.GONE);
                ((ArrayList) tabs).add(tab);
            }
        }
    }

    /**
     * Returns null when nothing is selected or the index no longer fits the list; the tag is the
     * string set in addTabView.
     */
    public String getSelectedTag() {
        if (selectedIndex < 0) {
            return null;
        }
        if (tabs == null || selectedIndex > tabs.size() - 1) {
            return null;
        }
        LinearLayout tab = tabs.get(selectedIndex);
        if (tab == null) {
            return null;
        }
        return (String) tab.getTag();
    }

    public int getTabCount() {
        if (tabs == null) {
            return 0;
        }
        return tabs.size();
    }

    /**
     * Measures the container with no size limits, so the result is the natural height of its
     * children, or 0 when there is no container.
     */
    public int measureHeight() {
        if (tabContainer == null) {
            return 0;
        }
        tabContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return tabContainer.getMeasuredHeight();
    }

    public View getTabAt(int index) {
        if (tabs == null) {
            return null;
        }
        if (index < 0 || index > tabs.size() - 1) {
            return null;
        }
        return (View) tabs.get(index);
    }

    /**
     * Must run before any tab is added; tabContainer must be non-null here because its gravity and
     * orientation are set directly.
     */
    public void init(String info, BaseActivity host, LinearLayout tabContainer, HorizontalScrollView scrollView, int distribution, int selectedColor, int normalColor) {
        this.info = info;
        this.host = host;
        this.tabContainer = tabContainer;
        this.scrollView = scrollView;
        this.distribution = distribution;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        tabContainer.setGravity(Gravity.BOTTOM);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Works in two passes over the visible tabs. The first measures each tab at natural size,
     * recording widths in visible order along with the total width and the tallest height. The
     * second writes a width from that list and the shared height into each tab's layout params.
     * Gone tabs are skipped in both passes, so the widths list and idx count only visible tabs.
     */
    public void layoutTabs() {
        int totalWidth = 0;
        int totalHeight = 0;
        boolean needScroll = false;
        if (tabs == null || tabs.size() <= 0) {
            LogUtils.warn("TABS", String.format("%s -> no tabs", debugInfo()));
        } else {
            int i;
            View view;
            LinearLayout.LayoutParams lp;
            int count = tabs.size();
            ArrayList<Integer> widths = new ArrayList();
            int tabCount = 0;
            int maxWidth = 0;
            int maxHeight = 0;
            totalWidth = 0;
            i = 0;
            while (i < count) {
                view = (View) tabs.get(i);
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    // A spec of 0 with mode 0 is size 0 in UNSPECIFIED mode, so each tab reports
                    // its natural size.
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                    int w = view.getMeasuredWidth();
                    widths.add(Integer.valueOf(w));
                    if (w > maxWidth) {
                        maxWidth = w;
                    }
                    int h = view.getMeasuredHeight();
                    if (h > maxHeight) {
                        maxHeight = h;
                    }
                    totalWidth += w;
                    tabCount++;
                }
                i++;
            }
            // Every visible tab, and the container below, takes the height of the tallest tab.
            totalHeight = maxHeight;
            if (tabCount > 0) {
                Point size = getAvailableSize();
                int availW = size.x;
                // Mode 0 keeps natural widths and scrolls when they do not fit; mode 1 splits the width equally
                if (distribution == 0 && availW < totalWidth) {
                    needScroll = true;
                } else if (distribution == 1) {
                    // Example: availW 100 with 3 tabs gives each 33 and rem 1, so the widths
                    // become 34, 33 and 33, which sum exactly to 100.
                    int each = availW / tabCount;
                    int rem = availW - (tabCount * each);
                    int j = 0;
                    while (j < tabCount) {
                        int width = each;
                        if (rem > 0) {
                            width = each + 1;
                            rem--;
                        }
                        widths.set(j, Integer.valueOf(width));
                        j++;
                    }
                } else if (distribution == 1) {
                    // Unreachable: same condition as the branch above
                    int used = 0;
                    i = 0;
                    while (i < tabCount) {
                        int nw = (widths.get(i).intValue() * availW) / totalWidth;
                        used += nw;
                        widths.set(i, Integer.valueOf(nw));
                        i++;
                    }
                    int rem = availW - used;
                    if (rem > 0) {
                        i = 0;
                        while (i < count && rem > 0) {
                            widths.set(i, Integer.valueOf(widths.get(i).intValue() + 1));
                            rem--;
                            i++;
                        }
                    }
                } else if (distribution == 0) {
                    // Reached in mode 0 when the tabs fit. Spare space is split evenly and the
                    // remainder is handed out one pixel at a time to the first tabs: availW 100,
                    // totalWidth 90 and 3 tabs give add 3 and rem 1, so the tabs grow by 4, 3 and
                    // 3.
                    int rem = (availW - totalWidth) > 0 ? (availW - totalWidth) - (((availW - totalWidth) / tabCount) * tabCount) : 0;
                    int add = (availW - totalWidth) > 0 ? (availW - totalWidth) / tabCount : 0;
                    if (rem > 0 || add > 0) {
                        i = 0;
                        while (i < tabCount) {
                            widths.set(i, Integer.valueOf(widths.get(i).intValue() + add) + (rem > 0 ? 1 : 0));
                            if (rem > 0) {
                                rem--;
                            }
                            i++;
                        }
                    }
                }
            }
            int idx = 0;
            i = 0;
            while (i < count) {
                view = (View) tabs.get(i);
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    // After addView the container gives each child LinearLayout params, so this
                    // cast holds for tabs added through addTabView; new params are made only when
                    // none exist.
                    lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                    if (lp == null) {
                        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    lp.height = totalHeight;
                    // Weight 0 stops the container from redistributing leftover space, so the
                    // computed pixel widths are used as they are.
                    lp.weight = 0.0f;
                    lp.width = widths.get(idx).intValue();
                    view.setLayoutParams(lp);
                    LogUtils.info("TABS", String.format("%s > tab_%d : %d x %d", debugInfo(), Integer.valueOf(idx), Integer.valueOf(totalHeight), Integer.valueOf(lp.width)));
                    ((LinearLayout) view).setGravity(Gravity.CENTER);
                    idx++;
                }
                i++;
            }
            if (scrollView != null) {
                // When the tabs overflow, fading is turned off so the scrollbar stays visible.
                scrollView.setScrollbarFadingEnabled(!needScroll);
            }
        }
        // This also runs when there are no tabs, in which case the container height becomes 0.
        if (tabContainer != null) {
            ViewGroup.LayoutParams lp = tabContainer.getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            lp.height = totalHeight;
            // Only an overflowing mode-0 row gets an explicit width equal to the sum of the
            // natural widths, which lets the scroll view scroll across it; otherwise the container
            // keeps its existing width.
            if (distribution == 0 && needScroll) {
                lp.width = totalWidth;
            }
            tabContainer.setLayoutParams(lp);
            LogUtils.info("TABS", String.format("%s : totalHeight -> %d", debugInfo(), Integer.valueOf(totalHeight)));
        }
    }

    /**
     * Empties both the container and the list and clears the selection, but leaves the container's
     * layout params as layoutTabs last set them.
     */
    public void clearTabs() {
        if (tabContainer != null) {
            tabContainer.removeAllViews();
        }
        if (tabs != null && tabs.size() > 0) {
            tabs.clear();
        }
        selectedIndex = -1;
    }

    /**
     * Selects the first tab whose tag equals tag; a null or unknown tag changes nothing.
     */
    public void selectTag(String tag) {
        if (tabs == null) {
            return;
        }
        int count = tabs.size();
        int i = 0;
        while (i < count) {
            LinearLayout tab = tabs.get(i);
            if (tab != null) {
                String t = (String) tab.getTag();
                if (t != null && t.equals(tag)) {
                    setSelectedIndex(i);
                    return;
                }
            }
            i++;
        }
    }

    /**
     * Out-of-range indexes and the current index are ignored, so colors are repainted only on a
     * real change.
     */
    public void setSelectedIndex(int index) {
        if (tabs == null) {
            return;
        }
        if (index < 0 || index > tabs.size() - 1 || selectedIndex == index) {
            return;
        }
        selectedIndex = index;
        updateSelectionColors();
    }

    /**
     * Acts only on the first tab with a matching tag, and lays the row out again only when that
     * tab's visibility actually changes; hidden tabs use GONE so they take no space.
     */
    public void setTabVisible(String tag, boolean visible) {
        if (tabs == null) {
            return;
        }
        int count = tabs.size();
        int i = 0;
        while (i < count) {
            LinearLayout tab = tabs.get(i);
            if (tab != null) {
                String t = (String) tab.getTag();
                if (t != null && t.equals(tag)) {
                    View view = getTabAt(i);
                    if (!(view == null || (view.getVisibility() == View.VISIBLE) == visible)) {
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                        layoutTabs();
                    }
                    return;
                }
            }
            i++;
        }
    }
}
