// Stand-in for Play services' UiSettings (its obfuscated name is not visible in the code); there are no map controls to switch.
package com.google.android.gms.maps;

public class UiSettings {

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }
}
