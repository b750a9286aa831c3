// Stand-in for the OpenVPN engine's profile manager: profiles kept as JSON in SharedPreferences.
package vpncore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vpnprofile.OvpnProfile;

public class VpnManager {
    private static final String PREFS = "vpn-profiles";
    private final List<OvpnProfile> profiles = new ArrayList<>();

    private VpnManager(Context context) {
        String json = prefs(context).getString("profiles", null);
        if (json != null) profiles.addAll(Arrays.asList(new Gson().fromJson(json, OvpnProfile[].class)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static VpnManager getInstance(Context context) {
        return new VpnManager(context);
    }

    public List<OvpnProfile> getProfiles() {
        return profiles;
    }

    public void addProfile(OvpnProfile profile) {
        profiles.add(profile);
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putString("profiles", new Gson().toJson(profiles)).commit();
    }

    // The profile lives in the list, so saving it saves the list.
    public void saveProfile(Context context, OvpnProfile profile) {
        saveProfileList(context);
    }

    public OvpnProfile getProfileByName(String name) {
        for (OvpnProfile p : profiles) if (p.name != null && p.name.equals(name)) return p;
        return null;
    }

    public OvpnProfile get(String uuid) {
        for (OvpnProfile p : profiles) if (p.getUuid().toString().equals(uuid)) return p;
        return null;
    }

    public static void setConnected(Context context, String uuid) {
        prefs(context).edit().putString("connected", uuid).commit();
    }

    public static void setDisconnected(Context context) {
        prefs(context).edit().remove("connected").commit();
    }
}
