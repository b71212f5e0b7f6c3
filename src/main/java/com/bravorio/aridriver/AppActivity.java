package com.bravorio.aridriver;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.fragment.NavHostFragment;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.ApplicationModel.ViewModel.AppActivityViewModel;
import com.bravorio.aridriver.Constant.BundleKey;
import com.bravorio.aridriver.Constant.ServiceUrl;
import com.bravorio.aridriver.Utils.BadgeUtils;
import com.bravorio.aridriver.Utils.DeepLinkUtil;

/**
 * The main screen: the resources page under the toolbar, with the tab bar below it. A link the app
 * is opened with is validated through DeepLinkUtil, or kept until there is a session.
 */
public class AppActivity extends AppCompatActivity {

    LinearLayout bottomNav;
    ImageButton hamburgerBtn;
    ImageButton hiddenCloseBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before LoginResponse.getToken() is read below, so a saved session counts as
        // signed in.
        LoginResponse.initiateLoginResponse(this);
        setContentView(R.layout.activity_app);
        setSupportActionBar(findViewById(R.id.toolbar));

        bottomNav = findViewById(R.id.bottomNav);
        hamburgerBtn = findViewById(R.id.hamburgerBtn);
        hiddenCloseBtn = findViewById(R.id.hiddenCloseBtn);
        hiddenCloseBtn.setOnClickListener(v -> onBackPressed());

        Bundle resourcesArgs = new Bundle();
        resourcesArgs.putString(BundleKey.URL, ServiceUrl.RESOURCES);
        resourcesArgs.putString(BundleKey.TITLE, getString(R.string.Resources));
        NavHostFragment navHost = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The resources page's arguments. ResourcesWebFragmentArgs.fromBundle throws when url or
        // title is missing or null.
        navHost.getNavController().setGraph(R.navigation.app_navigation, resourcesArgs);

        DeepLinkUtil deepLinkUtil = new DeepLinkUtil(this);
        boolean signedIn = LoginResponse.getToken() != null;
        if (getIntent().getData() != null) {
            // Without a token the second argument is true, so the link is kept until there is a
            // session instead of being acted on.
            deepLinkUtil.handleIntentUrl(getIntent().getDataString(), !signedIn);
        }
        // Resolves a link kept from a signed-out launch once a token exists. The null argument
        // passes no callback.
        if (signedIn && deepLinkUtil.sharedPrefHasDeepLinkToken()) {
            deepLinkUtil.validateTokenAndRetrieveDeepLinkArgs(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only on the first start.
        BadgeUtils.RemoveBadgeCount(this);
    }

    /**
     * Shows a page over the resources page, with its title; Back returns to the resources page.
     */
    public void openWebFragment(String url, String title) {
        WebFragment webFragment = WebFragment.newInstance(url);
        // add rather than replace keeps the resources page underneath. The back-stack entry is
        // what popBackStack removes.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.appContainer, webFragment)
                .addToBackStack(null)
                .commit();
        getSupportActionBar().setTitle(title);
        // Registered after the resources page's own Back handling, so it runs first while the page is shown.
        getOnBackPressedDispatcher().addCallback(webFragment, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getSupportFragmentManager().popBackStack();
                // setTitle above replaced the resources title, so it is restored from the view
                // model.
                getSupportActionBar().setTitle(ViewModelProviders.of(AppActivity.this).get(AppActivityViewModel.class).resourceTitle);
            }
        });
    }
}
