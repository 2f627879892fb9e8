/*
 * Supplies the phone layout for the toolbar's more-actions popup and its item table. Each row
 * pairs a menu item id with its drawable, and the eight rows cover folder creation, copy, cut,
 * paste, rename, delete and check or uncheck all.
 */
package valnonix.apps.vd.viewcontainer.internal.moreactions;

import android.support.v7.widget.Toolbar;

import valnonix.apps.vd.R;
import valnonix.apps.vd.config.ToolbarPopupMenu;

public class PhoneMoreActionsMenu extends ToolbarPopupMenu {

    public PhoneMoreActionsMenu(Toolbar containingToolbar, MenuItemHandler itemHandler) {
        super(containingToolbar, itemHandler);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.file_vc_more_actions_menu_phone;
    }

    @Override
    protected int[][] getItemIds() {
        return new int[][] {
                {R.id.createFolder, R.drawable.ic_menu_popup_create_folder},
                {R.id.copy, R.drawable.ic_menu_popup_copy},
                {R.id.cut, R.drawable.ic_menu_popup_cut},
                {R.id.paste, R.drawable.ic_menu_popup_paste},
                {R.id.rename, R.drawable.ic_menu_popup_rename},
                {R.id.delete, R.drawable.ic_menu_popup_delete},
                {R.id.checkAll, R.drawable.ic_menu_popup_checkbox_checked},
                {R.id.unCheckAll, R.drawable.ic_menu_popup_checkbox}
        };
    }

}
