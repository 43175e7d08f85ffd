/*
 * Helper with no action behaviour: doAction does nothing and checkPermissions reports false.
 */
package no.valritia.ntl.helpers;

import no.valritia.ntl.bridge.Bridge;

public class LocalStoreHelper extends IHelper {

    @Override
    public void doAction(Bridge bridge, long id) {

    }

    @Override
    public boolean checkPermissions() {
        return false;
    }
}
