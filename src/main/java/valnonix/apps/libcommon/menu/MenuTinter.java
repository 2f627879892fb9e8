/*
 * Tints menu item icons with a colour resource, either for a menu's own items or for the items one
 * level down in its submenus. The colour is resolved once per menu, and each icon is wrapped,
 * tinted and set back on its item.
 */
package valnonix.apps.libcommon.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class MenuTinter
{
    public static void tintMenu(Context context, Menu menu, @ColorRes int colorResource)
    {
        int color = ContextCompat.getColor(context, colorResource);

        for (int idx = 0; idx < menu.size(); idx++)
            tintItem(menu.getItem(idx), color);
    }

    public static void tintSubMenus(Context context, Menu menu, @ColorRes int colorResource)
    {
        // Only direct items are checked, and top-level icons are left untinted.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).hasSubMenu())
                tintMenu(context, menu.getItem(i).getSubMenu(), colorResource);
    }

    private static void tintItem(MenuItem item, int color)
    {
        Drawable icon = item.getIcon();

        if (icon == null)
            return;

        Drawable wrapped = DrawableCompat.wrap(icon);
        // mutate keeps the tint from spreading to other drawables that share this icon's state.
        icon.mutate();

        DrawableCompat.setTint(wrapped, color);

        item.setIcon(wrapped);
    }
}
