/*
 * Supplies the tablet layout for the toolbar's more-actions popup and a five-row table of id and
 * drawable pairs: copy, cut, paste, check all and uncheck all. Unlike the phone table, it has no
 * create-folder, rename or delete rows.
 */
package valnonix.apps.vd.viewcontainer.internal.moreactions;

import android.support.v7.widget.Toolbar;

import valnonix.apps.vd.R;
import valnonix.apps.vd.config.ToolbarPopupMenu;

public class TabletMoreActionsMenu extends ToolbarPopupMenu {

    public TabletMoreActionsMenu(Toolbar containingToolbar, MenuItemHandler itemHandler) {
        super(containingToolbar, itemHandler);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.file_vc_more_actions_menu_tablet;
    }

    @Override
    protected int[][] getItemIds() {
        return new int[][] {
                {R.id.copy, R.drawable.ic_menu_popup_copy},
                {R.id.cut, R.drawable.ic_menu_popup_cut},
                {R.id.paste, R.drawable.ic_menu_popup_paste},
                {R.id.checkAll, R.drawable.ic_menu_popup_checkbox_checked},
                {R.id.unCheckAll, R.drawable.ic_menu_popup_checkbox}
        };
    }

}
