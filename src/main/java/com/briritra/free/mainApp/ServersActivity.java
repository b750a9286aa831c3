/*
 * Lists the visible server categories from ApiRepository's parsed config and returns to the caller
 * once a server config is chosen. A category tap passes its name and position to the repository. A
 * tap on a config that differs from the selected one marks the screen as loading and shows a
 * dialog. It also requests rewarded and interstitial ads and, five seconds later, shows whichever
 * one loaded. connectWithConfig selects the config in the repository, sets RESULT_OK and finishes.
 * When the screen was opened with the connected extra, leaving it without a choice stops the V
 * service and kills the process.
 */
package com.briritra.free.mainApp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briritra.free.R;
import com.briritra.free.mainApp.api.ApiRepository;
import com.briritra.free.mainApp.api.Data;
import com.briritra.free.v2.util.Utils;

import adapters.ServersAdapter;

import ads.AdCallback;
import ads.AdManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import dialogs.AppDialog;

import listeners.CategoryClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ServersActivity extends AppCompatActivity {

    private RecyclerView serversRecyclerView;
    private final ServersAdapter serversAdapter = new ServersAdapter();
    private ApiRepository serverRepository;
    /**
     * connectedAtStart comes from the "connected" extra. While it is true and no selection is
     * loading, stopping this screen stops the V service and ends the process.
     */
    private boolean connectedAtStart, loading;

    @Override
    public void onBackPressed() {
        // Clearing the flag before the default back handling keeps onStop from stopping the
        // service and killing the process when the user simply backs out.
        connectedAtStart = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        connectedAtStart = getIntent().getBooleanExtra("connected", false);

        //ad
        AdManager adManager = AdManager.Companion.getInstance(this);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adManager.loadBanner(0, adView);

        ((FrameLayout) findViewById(R.id.adContainer)).addView(adView);

        serverRepository = ApiRepository.Companion.getInstance(getApplicationContext());
        if (serverRepository != null) {
            // Any item change the repository reports redraws the whole adapter; the position
            // argument is not used.
            serverRepository.setItemChangeListener(new ItemChangeListener() {
                @Override
                public void onServerChanged(int position) {
                    serversAdapter.refresh();
                }
            });
        }
        serversRecyclerView = findViewById(R.id.serversRV);

        // Only categories whose visible flag is exactly TRUE are kept, so a null flag counts as
        // hidden. Adapter positions index this filtered list. For categories A (visible), B
        // (hidden) and C (visible), tapping position 1 selects C.
        ArrayList<Data.ParsedCategory> visibleCategories = new ArrayList<>();

        List<Data.ParsedCategory> allCategories = serverRepository.getParsedConfig().getCategories();
        for (Data.ParsedCategory category : allCategories) {
            if (Boolean.TRUE.equals(category.getVisible())){
                visibleCategories.add(category);
            }
        }


        if (serversRecyclerView != null) {
            serversRecyclerView.setHasFixedSize(true);
            serversRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        // set listener
        serversAdapter.setCategoryClickListener(new CategoryClickListener() {
            /**
             * @param pos - position
             */
            @Override
            public void onItemClick(int pos) {
            }

            /**
             * @param pos - position
             */
            @Override
            public void onCategoryClick(int pos) {
                if (serverRepository != null) {
                    // The position passed on is the one in the visible list, not in the full
                    // category list.
                    serverRepository.selectCategory(visibleCategories.get(pos).getName(), pos);
                }
            }
        });

        serversAdapter.setConfigSelectedListener(new ConfigSelectedListener() {
            @Override
            public void onConfigSelected(Data.StrConfig strConfig) {
                String dec = strConfig.getDecrypted();
                Data.StrConfig selectedConfig = serverRepository != null ? serverRepository.getSelectedConfig() : null;
                String selectedDec = selectedConfig != null ? selectedConfig.getDecrypted() : null;
                // Configs are compared by their decrypted text. Objects.equals treats two nulls as
                // equal, so tapping the already selected config does nothing.
                if (!Objects.equals(dec, selectedDec)){
                    // Set before any ad is shown, because a full-screen ad stops this screen and
                    // onStop must not treat that as leaving.
                    setLoading(true);
                    final AppDialog dialog = new AppDialog(ServersActivity.this, AppDialog.DialogType.Loading);
                    dialog.show();
                    adManager.loadRewarded(3);
                    // The AdManager callback's onDone is another route into connectWithConfig for
                    // this choice.
                    adManager.setAdCallback(new AdCallback() {
                        @Override
                        public void onDone() {
                            connectWithConfig(strConfig);
                        }
                    });
                    adManager.loadInterstitial(0);

                    // wait 5 sec then show rewarded or inter if not loaded
                    Handler handler = new Handler();
                    // After 5000 ms the dialog closes. The rewarded ad is preferred, the
                    // interstitial is shown only when no rewarded ad is present, and with neither
                    // ad the config connects directly.
                    handler.postDelayed(() -> {
                        dialog.dismiss();

                        if (adManager.getRewardedAd() != null) {
                            Log.i("mtestad", "rewarded loaded");
                            if (adManager.getRewardedAd() != null) {
                                adManager.getRewardedAd().show(ServersActivity.this, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(RewardItem rewardItem) {
                                        // connect
                                        connectWithConfig(strConfig);
                                    }
                                });
                            }
                            if (adManager.getRewardedAd()!=null){
                                // The rewarded ad connects both when a reward is earned and when
                                // it is dismissed.
                                adManager.getRewardedAd().setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // connect
                                        connectWithConfig(strConfig);
                                    }
                                });
                            }

                        } else if (adManager.getInterstitial() != null) {
                            Log.i("mtestad", "rewarded not loaded, using inter");
                            if (adManager.getInterstitial() != null) {
                                adManager.getInterstitial().show(ServersActivity.this);
                            }
                        } else {
                            connectWithConfig(strConfig);
                        }

                    }, 5000);
                }
            }
        });
        if (serversRecyclerView != null) {
            serversRecyclerView.setAdapter(serversAdapter);
        }
        // set data
        serversAdapter.setData(visibleCategories);
    }

    // connect
    private void connectWithConfig(Data.StrConfig strConfig) {
        // Cleared before finish, since finishing stops the activity and onStop would otherwise
        // stop the service.
        connectedAtStart = false;
        Intent intent = new Intent();
        if (serverRepository != null) {
            serverRepository.selectConfig(strConfig, true);
        }
        // The result intent has no extras; the choice travels to the caller through the
        // repository's selected config.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onStop() {
        // Reached only while the screen was opened as connected and left without a selection or
        // back press; an ad shown for a selection in progress stops it too, and is not a leave.
        if (connectedAtStart && !loading) {
            // The service is stopped before this app's own process is killed.
            Utils.INSTANCE.stopVService(this);
            android.os.Process.killProcess(android.os.Process.myPid());
            finishAffinity();
            finishAndRemoveTask();
        }
        super.onStop();
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public interface ConfigSelectedListener{
        void onConfigSelected(Data.StrConfig strConfig);
    }

    public interface ItemChangeListener{
        void onServerChanged(int position);
    }

}
