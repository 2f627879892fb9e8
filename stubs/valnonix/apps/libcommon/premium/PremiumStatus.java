// Stand-in for valnonix.apps.libcommon.premium.PremiumStatus, the purchase check, whose billing
// code is not in the project and is not rebuilt: it answers unpaid.
package valnonix.apps.libcommon.premium;

import android.content.Context;

public class PremiumStatus {
    public PremiumStatus(Context context) {
    }

    /**
     * Whether the user has paid; billing is not rebuilt, so never.
     */
    public boolean isPremium() {
        return false;
    }
}
