/*
 * Builds, loads, saves and edits the reader's toolbar button list. loadBarItems reads the saved
 * order and checked flags once and caches them in barItems, falling back to a fixed default set.
 * showToolbarConfigDialog lets the user reorder and check buttons on a copy of that list. OK
 * copies the edits into the cached list, saves them with saveBarItems and refreshes the open
 * reader. getButtonTitle and getButtonIcon map a button index from 0 to 7 to its label and
 * drawable.
 */
package com.dalvorio.components.DragSort;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.util.ArrayList;

public class ReaderBar {
    public static final int BAR_ITEM_COUNT = 8;
    /**
     * Cached after the first load. Every caller shares this one list; the dialog edits a copy
     * and copies it back on OK.
     */
    static ArrayList<ReaderBarItem> barItems;

    public static String getButtonTitle(int buttonIndex) {
        return resolveButtonTitle(buttonIndex, true);
    }

    /**
     * With noState true, indexes 3 and 4 give fixed toggle labels. With noState false, they depend
     * on the current dual-page and orientation state. An index outside 0 to 7 gives an empty
     * string.
     */
    public static String resolveButtonTitle(int buttonIndex, boolean noState) {
        switch (buttonIndex) {
            case 0:
                return AppConfig.localizeText("章节书签");
            case 1:
                return AppConfig.localizeText("字体配色");
            case 2:
                return AppConfig.localizeText("亮度控制");
            case 3:
                return AppConfig.localizeText(noState ? "双页模式切换" : AppConfig.dualPageEnabled ? "单页模式" : "双页模式");
            case 4:
                return AppConfig.localizeText(noState ? "横竖屏切换" : AppConfig.isLandscape() ? "竖屏" : "横屏");
            case 5:
                return AppConfig.getResString(R.string.speak);
            case 6:
                return AppConfig.getResString(R.string.zidongfanye);
            case 7:
                return AppConfig.getResString(R.string.search);
            default:
                return "";
        }
    }

    public static void showToolbarConfigDialog(Context context) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.bottom_bar_sort, null);
        DragSortListLayout dragSortListLayout = inflate.findViewById(R.id.recycler_view);
        // The adapter edits a copy of the cached list. Only OK copies the edits back into the
        // cached list and writes them to the file.
        ArrayList<ReaderBarItem> loadBarItem = loadBarItems();
        ArrayList<ReaderBarItem> editItems = new ArrayList<>();
        for (ReaderBarItem item : loadBarItem) {
            // Each entry is copied with tag 0, so checkbox edits and drags in the dialog do not
            // touch the cached entries until OK is pressed.
            editItems.add(new ReaderBarItem(item.index, item.checked, item.icon, item.text, 0));
        }
        dragSortListLayout.setAdapter(new MainListAdapter(context, editItems));
        PopupMenuHelper.DialogBuilder dialogBuilder = new PopupMenuHelper.DialogBuilder(context);
        // Not cancelable, so the dialog can only be closed with OK or Cancel, and Cancel drops
        // editItems.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(AppConfig.localizeText("自定义阅读工具栏")).setView(inflate);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // loadBarItem is the cached barItems object itself, so it is cleared and refilled
                // in place and every holder of that reference sees the new order.
                loadBarItem.clear();
                loadBarItem.addAll(editItems);
                saveBarItems(loadBarItem);
                // Redraws the reader's buttons only if its activity is still open.
                if (!FileUtils2.isActivityClosed(ActivityTxt.instance)) {
                    ActivityTxt.instance.updateReaderBarButtons();
                }
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.show();

    }

    public static ArrayList<ReaderBarItem> loadBarItems() {
        if (barItems != null) {
            return barItems;
        }

        barItems = new ArrayList<ReaderBarItem>();
        boolean valid = true;
        // Each line holds one button as index*checked, in bar order.
        ArrayList<String> list = FileUtils2.textToLines(FileUtils2.readFileText(AppConfig.configPath + "/readerbaricons"));
        // Fewer than BAR_ITEM_COUNT lines means defaults. Lines past the eighth are ignored.
        if (list.size() >= BAR_ITEM_COUNT) {
            for (int i = 0; i < BAR_ITEM_COUNT; i++) {
                String str = list.get(i);
                int index = FileUtils2.toInt(str);
                // The checked flag is true only when the line contains *true; any other suffix
                // reads as unchecked.
                barItems.add(new ReaderBarItem(index, str.contains("*true"), getButtonIcon(index), getButtonTitle(index), 0));
            }

            // every stored index must be distinct, otherwise fall back to the defaults
            ArrayList<Integer> indexTmpList = new ArrayList<>();
            for (ReaderBarItem item : barItems) {
                if (!indexTmpList.contains(item.index))
                    indexTmpList.add(item.index);
            }
            // Example: stored indexes 0,1,2,2,4,5,6,7 leave 7 distinct values, so the defaults are
            // used. Distinct indexes outside 0 to 7 still pass and get icon 0 and an empty title.
            valid = indexTmpList.size() == BAR_ITEM_COUNT;

        } else {
            valid = false;
        }

        // Defaults: buttons 0, 1 and 2 checked, then 4, 5, 6, 7 and 3 unchecked, in that order.
        if (!valid) {
            barItems = new ArrayList<ReaderBarItem>();
            barItems.add(new ReaderBarItem(0, true, ReaderBar.getButtonIcon(0), ReaderBar.getButtonTitle(0), 0));
            barItems.add(new ReaderBarItem(1, true, ReaderBar.getButtonIcon(1), ReaderBar.getButtonTitle(1), 0));
            barItems.add(new ReaderBarItem(2, true, ReaderBar.getButtonIcon(2), ReaderBar.getButtonTitle(2), 0));

            barItems.add(new ReaderBarItem(4, false, ReaderBar.getButtonIcon(4), ReaderBar.getButtonTitle(4), 0));
            barItems.add(new ReaderBarItem(5, false, ReaderBar.getButtonIcon(5), ReaderBar.getButtonTitle(5), 0));
            barItems.add(new ReaderBarItem(6, false, ReaderBar.getButtonIcon(6), ReaderBar.getButtonTitle(6), 0));
            barItems.add(new ReaderBarItem(7, false, ReaderBar.getButtonIcon(7), ReaderBar.getButtonTitle(7), 0));
            barItems.add(new ReaderBarItem(3, false, ReaderBar.getButtonIcon(3), ReaderBar.getButtonTitle(3), 0));
        }

        return barItems;
    }

    //存模式：index*checked
    public static void saveBarItems(ArrayList<ReaderBarItem> list) {
        // One line per entry in list order, so the file order is the toolbar order, for example
        // 5*false. loadBarItems reads this back.
        ArrayList<String> list1 = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            list1.add(list.get(i).index + "*" + list.get(i).checked);
        }

        FileUtils2.saveFileText(AppConfig.configPath + "/readerbaricons", FileUtils2.linesToText(list1));
    }

    /**
     * Unknown indexes give 0, which bindItem treats as having no icon.
     */
    public static int getButtonIcon(int buttonIndex) {
        switch (buttonIndex) {
            case 0:
                return R.drawable.b2_chapter;
            case 1:
                return R.drawable.b2_font;
            case 2:
                return R.drawable.b2_brght;
            case 3:
                return R.drawable.b_dualpage2;
            case 4:
                return R.drawable.b3_screenorientation;
            case 5:
                return R.drawable.b3_speak;
            case 6:
                return R.drawable.b3_autoscroll;
            case 7:
                return R.drawable.b3_search;
            default:
                return 0;
        }
    }

    /**
     * Adapter for the dialog's list of toolbar entries. Order and checked state are kept by the
     * base class and DragSortListLayout directly on the items list.
     */
    public static class MainListAdapter extends DragSortListAdapter<ReaderBarItem> {
        public MainListAdapter(Context context, ArrayList<ReaderBarItem> list) {
            super(context, list);
        }

        @Override
        public void bindItem(DragSortItemViewHolder holder, int position) {
            ReaderBarItem imageItem = items.get(position);

            holder.checkBox.setText(imageItem.text);
            holder.checkBox.setChecked(imageItem.checked);

            // An icon of 0 means no drawable, so the icon view is hidden instead of being set.
            if (imageItem.icon != 0) {
                holder.icon.setImageResource(imageItem.icon);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            if (AppConfig.darkMode) {
                holder.checkBox.setTextColor(Color.WHITE);
            }
        }

        /**
         * Nothing to do here: DragSortListLayout has already moved the list entry before
         * calling this.
         */
        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
        }

        @Override
        public DragSortItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.drag_sort_item_list, parent, false);
            return new MainItemHolder(itemView);
        }

        /**
         * Binds the views of drag_sort_item_list. A mask view is shown while the row is selected
         * and hidden when it is cleared.
         */
        private class MainItemHolder extends DragSortItemViewHolder {

            MainItemHolder(View itemView) {
                super(itemView);
            }

            @Override
            public DragSortItemLayout findItemLayout(View itemView) {
                return itemView.findViewById(R.id.item_layout);
            }

            @Override
            public CheckBox findCheckBox(View itemView) {
                return itemView.findViewById(com.bun.miitmdid.R.id.checkbox);
            }

            @Override
            public ImageView findIcon(View itemView) {
                return itemView.findViewById(R.id.imageview);
            }

            @Override
            public View findHandle(View itemView) {
                return itemView.findViewById(R.id.fl_sort);
            }

            @Override
            public void onItemClear() {
                itemView.findViewById(R.id.mask).setVisibility(View.GONE);
            }

            @Override
            public void onItemSelected() {
                itemView.findViewById(R.id.mask).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Nothing extra is needed, because the base listener has already stored the checked state
         * on the entry.
         */
        @Override
        public void onItemChecked(int position, CompoundButton buttonView) {

        }
    }

}
