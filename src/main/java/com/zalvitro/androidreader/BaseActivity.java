package com.zalvitro.androidreader;

import static utils.TextChecks.hasText;
import static utils.TextChecks.isEmpty;
import static utils.TextChecks.isPresent;

import utils.Base64Decoder;
import utils.Base64Encoder;
import utils.Config;
import utils.DataStore;
import utils.EventDispatcher;
import utils.JsEscaper;
import utils.Logger;
import utils.StringResources;
import utils.UrlParams;
import utils.UserSession;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.billing.BillingHelper;
import com.zalvitro.androidreader.billing.EditionList;
import com.zalvitro.androidreader.billing.InventoryChangeReceiver;
import com.zalvitro.androidreader.billing.Purchase;
import com.zalvitro.androidreader.billing.PurchaseInventory;
import com.zalvitro.androidreader.billing.PurchaseUtils;
import com.zalvitro.androidreader.billing.PurchaseVerificationResult;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.DownloadManager;
import com.zalvitro.androidreader.downloads.DownloadNotifier;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.fragments.BaseWebFragment;
import com.zalvitro.androidreader.fragments.InAppBrowserFragment;
import com.zalvitro.androidreader.fragments.SideFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ErrorReporter;
import exceptions.BillingException;
import listeners.BillingSetupListener;
import listeners.InventoryListener;
import listeners.PurchaseFinishedListener;
import listeners.SetupFinishedListener;
import listeners.SkuDetailsListener;
import utils.NotificationSetup;
import com.zalvitro.androidreader.fragments.ArticleFragment;
import com.zalvitro.androidreader.fragments.MainFragment;
import com.zalvitro.androidreader.fragments.SettingsFragment;
import api.ApiRequestSender;
import api.VerificationFinishedListener;
import utils.EditionModalPreferences;

public class BaseActivity extends AppCompatActivity implements WebAppBridge, BillingSetupListener
{

	/***********************************************************************************************
	 * Static final properties
	 **********************************************************************************************/
	
	// Keys that can alter current state - should be removed from url when logging
	public static final Set stateKeys = new HashSet<>( Arrays.asList(
			"purchaseViewEditionId",
			"state",
			"accessibility"
	));

	
	
	/***********************************************************************************************
	 * Member properties
	 **********************************************************************************************/
	
	protected DrawerLayout drawerLayout;

	private SideFragment sideFragment;
	protected MainFragment mainFragment;
	protected ArticleFragment articleFragment;
	protected InAppBrowserFragment inAppBrowserFragment;
	private SettingsFragment settingsFragment;
	private Map fragmentTags;

	private ViewController viewController;

	/** In-app billing objects */
	private BillingHelper billingHelper;
	private InventoryChangeReceiver billingReceiver;
	private EditionList purchaseData;
	public PurchaseInventory inventory;
    private long lastAuthTime = 0;
    private boolean reauthPending = false;
    private boolean securityForced = false;
    private boolean securityLockActive = false;

	private boolean embedded = false;
    AlertDialog loginDialog;
    AlertDialog sessionDialog;
    AlertDialog editionModalDialog;
	private Intent pendingIntent = null;

	protected Fragment currentFragment = null;
	protected Fragment previousFragment = null;

	private String currentPageUrl = "";

	private ArrayList pageStack = new ArrayList();
	private ArrayList internalTabUrls = new ArrayList();
	private ArrayList customTabUrls = new ArrayList();
	protected Boolean webViewOpen = false;
	private Boolean latestEditionRequested = false;
	private String pendingErrorMessage = null;
	private String latestEditionJson;
	private String pendingCloseUrl;
	private static Pattern editionLinkPattern;
	private static Pattern pageLinkPattern;
	public String pdfPath = "";
	public Boolean billingReady = null;

    private DataStore dataStore = Reader.getDataStore();
	
	
	
	/***********************************************************************************************
	 * Lifecycle Methods
	 **********************************************************************************************/
     @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Reader.getUserSession().setActivity(this);

         // Set the content view
         setContentView( R.layout.activity_base );

         // Get instance of drawer layout
         drawerLayout = findViewById( R.id.drawer_layout );

         //Get layout elements
         viewController = new ViewController(this);
         viewController.setUp();

        // Display the main content fragment
         showMainPage();


         // Find sideFragment if contained in activity layout
         sideFragment = (SideFragment) getSupportFragmentManager().findFragmentById( R.id.side_fragment );

         // Open the drawer on first use of app
         if ( ! Reader.getPreferences().getBoolean("sideWebViewShownOnce", false )) {
             // The drawer opens by itself only on the first launch, guarded by a stored flag.
             openDrawer();
             Reader.getPreferences().putBoolean("sideWebViewShownOnce", true);
         }

         // Register download manager events
         DownloadManager.INSTANCE.register( this );
         DownloadNotifier.INSTANCE.register( this );

         // Register access manager events
         AccessManager.INSTANCE.register( this );

         // Set up status bar colors

         Window window = getWindow();
         // The status bar colour only takes effect once translucency is cleared and the window
         // draws the system bar backgrounds.
         window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
         window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
         window.setStatusBarColor( ContextCompat.getColor(this, R.color.status_bar) );

         // Set the theme to AppTheme
        setTheme( R.style.AppTheme );
        final Context appContext = this.getApplicationContext();

        // The permission check runs off the UI thread. When the permission is not yet granted,
        // notifications start from onRequestPermissionsResult under request code 2.
        AsyncTask.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Initialise notifications
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                            // Ask for the permission first; notifications start once it is granted
                            if ( hasPermission(Manifest.permission.POST_NOTIFICATIONS) ){
                                NotificationSetup.start( appContext );
                            } else {
                                requestPermission(Manifest.permission.POST_NOTIFICATIONS, 2);
                            }
                        } else {
                            NotificationSetup.start(appContext);
                        }
                    }
                }
        );

        // Initialise error reporting
        ErrorReporter.init( appContext );

         // Initialise URL patterns for pages
        editionLinkPattern = Pattern.compile(String.format("%s://pageLink/editionId/(\\d*)/", getResources().getString(R.string.url_scheme)));
        // Compiled here and stored statically. handleUri relies on them, so they must exist before
        // the handleIntent call below.
        pageLinkPattern = Pattern.compile(String.format("%s://pageLink/editionId/(\\d*)/pageNumber/(\\d*)/", getResources().getString(R.string.url_scheme)));
         handleIntent( getIntent() ); // Handle deep link passed as intent
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Load/refresh data
        DownloadManager dm = DownloadManager.INSTANCE;
        // Paired with the stops in onStop.
        dm.start();
        dm.resumeDownloads();
		AccessManager.INSTANCE.start();

        // Check security on start
        if (Config.isEnabled("enableDeviceReauthentication") ){
            // Security is checked on every start, not only at launch.
            checkReauthentication();
        }
        if (Config.isEnabled("forceDeviceAuthentication") ){
            checkKeyguardSecurity();
        }

	}


    @Override
	protected void onResume() {
		super.onResume();

        // Reopen the current page if it belongs to a custom tab
        if (currentFragment != null && currentFragment.equals( mainFragment ) && hasText( currentPageUrl )) {
            // customTabUrls holds every tab, internal or external, filled by parseCustomTabs.
            Iterator i = customTabUrls.iterator();
            while (i.hasNext()) {
                String url = (String) i.next();
                if (currentPageUrl.contains( url )) {
                    // The tab's own entry is taken off the top before reopening. recordPageVisit
                    // pushes it back only if the tab is internal, so external tabs are not left on
                    // the stack.
                    if (pageStack.size() > 0 && pageStack.get( pageStack.size() - 1 ).equals( url )) {
                        pageStack.remove( pageStack.size() - 1 );
                    }
                    openPage(currentPageUrl);
                    break;
                }
            }
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();

        DownloadManager.INSTANCE.stop();
		AccessManager.INSTANCE.stop();


	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		Logger.info("BaseActivity", "Destroying activity...");
		super.onDestroy();

		// unregisterReceiver throws if the receiver was never registered or is already gone. The
		// catch keeps teardown going to dispose the helper.
		try {
			if (billingReceiver != null) {
				unregisterReceiver(billingReceiver);
			}
		} catch (Exception e) {
			Logger.error("BaseActivity", "Failed to unregister billingBroadcastReceiver - it was probably already unregistered");
		}

		Logger.info("BaseActivity", "Destroying billing helper.");
		if (billingHelper != null) {
			billingHelper.disposeSafely();
			billingHelper = null;
			// Back to "not set up", so billing state matches a missing helper.
			billingReady = null;
		}
	}


	
	/***********************************************************************************************
	 * Activity Lifecycle Methods
	 **********************************************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is the device credential screen started in startDeviceCredentialPrompt.
		// The notification permission also uses 2, but its result arrives in
		// onRequestPermissionsResult, not here. Cancelling the credential screen closes every
		// activity in the task.
		if (requestCode == 2) {
			// Device credential result
			if (resultCode == Activity.RESULT_OK) {
				onReauthenticated();
			} else {
				finishAffinity();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen( Gravity.LEFT )) {
			closeDrawer();
		} else if( currentFragment != null && currentFragment.equals(inAppBrowserFragment) ) {
			returnToPreviousFragment();
		} else if (webViewOpen) {
			// Remembered so that onPageClosed can push the latest edition to the wrapper once this
			// page reports it has closed.
			pendingCloseUrl = currentPageUrl;
			callWebApp("AppApi.viewState.closedEdition");
			openPage(currentPageUrl);
		} else if( currentFragment != null && currentFragment.equals(articleFragment) ) {
			showMainPage();
			viewController.onArticleClosed();
			callWebApp("AppApi.viewState.closedEdition");
			removeArticleFragment();


		} else if(  currentFragment != null && currentFragment.equals(settingsFragment) ) {
			showMainPage();
			viewController.onArticleClosed();
		} else if ( viewController.modalOpen ) {
			viewController.closeModal();
		} else if ( securityLockActive ) {
			// While the security lock is on, back leaves the activity instead of navigating the
			// page stack or closing screens behind the lock.
			super.onBackPressed();
		} else if (pageStack.size() > 1 ) {
			// Needs at least two entries: the current page and the one to return to.
			popPage();
		}

		else {
			super.onBackPressed();
		}

	}



	/***********************************************************************************************
	 * Intent Methods
	 **********************************************************************************************/

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent( intent );
		setIntent( intent );
		handleIntent( intent );
	}


	
	/***********************************************************************************************
	 * Permissions methods
	 **********************************************************************************************/

	@Override
	public void onRequestPermissionsResult(
    		int requestCode,
    		String[] permissions,
    		int[] grantResults
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request gives empty results, which count as not granted.
        switch (requestCode) {
            case 1:
                // If permission was granted update location
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    Reader.getUserSession().updateLocation();
                }
                break;
			case 2:
				// If given, start notifications
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					NotificationSetup.start( getApplicationContext() );
				}
				break;
        }
    }

	
	/***********************************************************************************************
	 * In-app billing callbacks and methods
	 **********************************************************************************************/



	// Helper: display purchase error to use if necessary
	private void showPurchaseError(String error, Boolean showError) {
		Logger.error("BaseActivity", String.format( Locale.UK, "Purchase failed with error: %s", error ));
		if ( showError ) showErrorDialog( R.string.purchase_failed, R.string.purchase_failed );
	}
	
	
	// Helper: query app's inventory
	public void queryInventory() {
		// Runs only when setup has succeeded; null and false both skip the query.
		if (billingReady != null && billingReady) {
			if (billingHelper != null) {
				try {
					billingHelper.queryInventory(true, purchaseData.getSkus(), new InventoryListener() {
						@Override
						public final void onInventoryQueried(Boolean success, String error, PurchaseInventory inventory) {
							if (!success) {
								Logger.error("BaseActivity", "Failed to query inventory: " + error);
								// On failure the inventory is reset to empty rather than keeping
								// stale purchases.
								BaseActivity.this.inventory = PurchaseInventory.create();
							} else {
								Logger.info("BaseActivity", "Finished Querying Inventory");
								BaseActivity.this.inventory = inventory;
								purchaseData.updatePrices(BaseActivity.this.inventory.getSkuDetails());
								BaseActivity.this.inventory.verifyAllPurchases(new ApiRequestSender() {
									@Override
									public void sendRequest(String requestType, String... args) {
										callWebApp(requestType, args);
									}
								});
							}
						}
					}, new SkuDetailsListener() {
						// SKU details can arrive separately from the inventory result. Each
						// arrival pushes fresh purchase data to both web apps.
						@Override
						public final void onSkuDetailsQueried(PurchaseInventory inventory) {
							purchaseData.updatePrices(inventory.getSkuDetails());
							sendEditionPurchaseData();
							updatePurchaseData(null);
						}
					});
				} catch (BillingException e) {
					Logger.error("BaseActivity", "Error querying inventory. Another async operation in progress: " + e);
				}
			} else {
				Logger.error("BaseActivity", "Did not query inventory: Billing not set up");
			}
		} else {
			Logger.error("BaseActivity", "Did not query inventory: Billing not set up");
			return;
		}
	}


	private void launchPurchaseFlow(String skuToPurchase) {
		try {
			billingHelper.launchPurchaseFlow(this, skuToPurchase, new PurchaseFinishedListener() {
				@Override
				public final void onPurchaseFinished(Boolean result, String error, Boolean showError, Purchase purchase) {
					// The purchase UI can finish after onDestroy has disposed the helper; the
					// result is then dropped.
					if (billingHelper == null) {
						Logger.error("BaseActivity", "Attempted a purchase but billing helper was previously, disposed off");
					} else if (!result) {
						showPurchaseError(error, showError);
					} else {
						// The purchase is kept in the inventory before verification.
						// handlePurchaseVerification later looks it up by SKU to complete it.
						BaseActivity.this.inventory.addPurchase(purchase);
						BaseActivity.this.inventory.sendVerificationRequest(purchase, "postPurchase", new ApiRequestSender() {
							@Override
							public void sendRequest(String requestType, String... args) {
								callWebApp(requestType, args);
							}
						});
					}
				}
			});
		} catch (Exception e) {
			Logger.error("BaseActivity", "Could not launch purchase flow: " + e);
		}
	}


	private void setupBilling() {
		// Only one helper per activity. onDestroy nulls it, so a new one can be made only after
		// that.
		if (billingHelper != null) {
			return;
		}

		// An empty inventory exists before setup finishes, so callbacks arriving early still have
		// something to add to.
		inventory = PurchaseInventory.create();

		this.billingHelper = new BillingHelper(this);
		this.billingHelper.startSetup(new SetupFinishedListener() {
			@Override
			public final void onSetupFinished(Boolean result, String error) {
				if (result) {
					Logger.info("BaseActivity", "In-app billing set up successfully.");
					BaseActivity.this.billingReady = true;
					billingReceiver = new InventoryChangeReceiver(BaseActivity.this);
					IntentFilter billingIntentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					// From API 33 a runtime receiver must declare whether it is exported. This
					// broadcast comes from another app's package, so it must be exported to be
					// received.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						BaseActivity.this.registerReceiver(billingReceiver, billingIntentFilter, Context.RECEIVER_EXPORTED);
					} else {
						BaseActivity.this.registerReceiver(billingReceiver, billingIntentFilter);
					}

					Logger.info("BaseActivity", "Set up billing helper. Querying inventory.");
					queryInventory();
				} else {
					Logger.error("BaseActivity", "There was a problem with setting up in-app billing: " + error);
					BaseActivity.this.billingReady = null;
				}
			}
		});
	}

	/*
	* Refresh access to purchasable or purchased content
	*/
	private void refreshAccessStates() {
		// Without edition data from the web app there is nothing to refresh.
		if (purchaseData == null) {
			return;
		}
		UserSession session = Reader.getUserSession();
		String userId = session.getUserId(session.getCurrentUser());
		List ids = purchaseData.getEditionIds();
		Map accessByEdition = new HashMap();
		Iterator iterator = ids.iterator();
		while (iterator.hasNext()) {
			// Editions that are still purchasable are marked PURCHASABLE; all others are marked
			// PURCHASED. The web app's access flag is passed separately.
			Long id = (Long) iterator.next();
			accessByEdition.put(id, Access.create(id, purchaseData.hasKey(id), purchaseData.isPurchasable(id) ? AccessibilityType.PURCHASABLE : AccessibilityType.PURCHASED));
		}
		AccessManager.INSTANCE.updateAccess(userId, accessByEdition);
	}




	/***********************************************************************************************
	 * Login/Auth/Security methods
	 **********************************************************************************************/

	// Check the security of android session (logged in or not)
	private void checkKeyguardSecurity() {

		KeyguardManager km = (KeyguardManager) getSystemService( Context.KEYGUARD_SERVICE );
		if( km.isKeyguardSecure() ) {
			// Continue start-up if it was previously blocked by the forced security page
			if ( securityForced ) {
				// The start-up blocked by the forced security page resumes once, when the device
				// first becomes secure.
				callWebApp("AppApi.continueStartup");
				setSecurityLock(false);
				securityForced = false;
			}
		} else {
			callWebApp("AppApi.showForcedSecurityPage");
			setSecurityLock(true);
			securityForced = true;
		}
	}
	
	// Request a permission from the user
	private void requestPermission(String type, int requestCode) {
		if( !hasPermission(type) ) {
			requestPermissions( new String[] {type}, requestCode );
		}
	}
	
	
	
	
	
	/***********************************************************************************************
	 * URL and page methods
	 **********************************************************************************************/
	/* Push each page opened to an array for storage */
	private void recordPageVisit(String url){
		Iterator i;
		String tabUrl;

		// Matching uses substrings, so a URL can match both an internal tab and a configured page
		// and push two entries. Among configured pages, the first match in this order wins.
		if (!internalTabUrls.isEmpty()) {
			i = internalTabUrls.iterator();
			while (i.hasNext()) {
				tabUrl = (String) i.next();
				if (url.contains( tabUrl )) {
					pushPage(tabUrl);
					break;
				}
			}
		}
		if (url.contains(Config.getString("start-page"))) {
			pushPage(Config.getString("start-page"));
		} else if (url.contains(Config.getString("home-page"))) {
			pushPage(Config.getString("home-page"));
		} else if (url.contains(Config.getString("downloads-page"))) {
			pushPage(Config.getString("downloads-page"));
		} else if (url.contains(Config.getString("editions-page"))) {
			pushPage(Config.getString("editions-page"));
		} else if (url.contains(Config.getString("help-page"))) {
			pushPage(Config.getString("help-page"));
		}
	}

	private void popPage(){
		Iterator i;
		String url;
		String tabUrl;


		// The first removal drops the current page and the second takes the page to return to. The
		// caller guarantees at least two entries; with fewer, remove throws
		// IndexOutOfBoundsException.
		this.pageStack.remove( this.pageStack.size() - 1 );
		url = (String) this.pageStack.remove( this.pageStack.size() - 1 );

		if (!internalTabUrls.isEmpty()) {
			i = internalTabUrls.iterator();
			while (i.hasNext()) {
				tabUrl = (String) i.next();
				if (url.equals( tabUrl )) {
					callWebApp("AppApi.magicLinks.goCustomTab", JsEscaper.escape(tabUrl));
					break;
				}
			}
		}

		if (url.equals( Config.getString("start-page") )) {
			callWebApp("AppApi.magicLinks.goHome");
		} else if (url.equals( Config.getString("home-page") )) {
			callWebApp("AppApi.magicLinks.goHome");
		} else if (url.equals( Config.getString("downloads-page") )) {
			callWebApp("AppApi.magicLinks.goToMyDownloads");
		} else if (url.equals( Config.getString("editions-page") )) {
			callWebApp("AppApi.magicLinks.goToMyEditions");
		} else if (url.equals( Config.getString("help-page") )) {
			callWebApp("AppApi.magicLinks.goHelp");
		}
	}

	private void pushPage(String url){
		// Consecutive duplicates are ignored. For example, pushing "downloads" onto [home,
		// downloads] leaves the stack unchanged.
		if (!this.pageStack.isEmpty()){
			if ( this.pageStack.get( this.pageStack.size() - 1 ).equals(url) ) return;
		}
		this.pageStack.add( url );
	}
	
	

	
	/***********************************************************************************************
	 * Fragment Management methods
	 **********************************************************************************************/
	public Map getFragmentTags() {
		if ( fragmentTags == null ) {
			this.fragmentTags = new HashMap( 3 );
			fragmentTags.put(MainFragment.class, "mainFragment");
			fragmentTags.put(ArticleFragment.class, "articleFragment");
			fragmentTags.put(InAppBrowserFragment.class, "inAppBrowserFragment");
			fragmentTags.put(SettingsFragment.class, "settingsFragment");
		}
		
		return fragmentTags;
	}
	
	
	// Method for adding fragments to the content container
	private void addFragment( Fragment fragment ) {
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment,
				(String) getFragmentTags().get(fragment.getClass())).commit();
	}
	
	// Return to the previous fragment displayed in the activity
	protected void returnToPreviousFragment() {
		if (this.previousFragment == null) {
			showMainPage();
		} else {
			showFragment( this.previousFragment );
		}

        if ( webViewOpen ) {
            viewController.hideNavigation();
		}
		removeInAppBrowserFragment();
	}
		
	// Show a fragment that already exists (display in content container)
	private void showFragment( Fragment fragment ) {
		// Showing the fragment that is already current is a no-op.
		if( fragment != null  && ! fragment.equals(currentFragment) ) {
			FragmentManager fm = getSupportFragmentManager();
			
			if( currentFragment != null ) {
				fm.beginTransaction().hide( currentFragment ).commit();
			}
			
			// Display replacement fragment
			fm.beginTransaction().show( fragment ).commit();
			
			// Update references
			currentFragment = fragment;
		}
	}

	
	// Display article view
	public void showArticle() {
		if (articleFragment == null) {
			showArticleFragment();
		}
		showFragment( articleFragment );
		viewController.hideNavigation();
	}
	
	// Show main fragment
	@Override
	public void showMainPage() {
		if (mainFragment == null) {
			showMainFragment();
		}
		showFragment( mainFragment );
    }
	
	// Close the drawer and hide the content
	public void lockDrawerAndHideContent() {
		closeDrawer();
		findViewById(R.id.content_view).setVisibility( View.INVISIBLE );
	}
	
	// Instantiate and insert the main fragment into the activity's layout
	private MainFragment showMainFragment() {
		this.mainFragment = new MainFragment();
		addFragment( this.mainFragment );
		
		// Register the main fragment with the event dispatcher
		EventDispatcher.INSTANCE.register( this.mainFragment );
		return this.mainFragment;
	}
	
	// Instantiate and insert a article fragment into the activity's layout
	private ArticleFragment showArticleFragment() {
		this.articleFragment = new ArticleFragment();
		addFragment( this.articleFragment );
		return this.articleFragment;
	}

	private SettingsFragment showSettingsFragment() {
		this.settingsFragment = new SettingsFragment();
		addFragment( this.settingsFragment );
		return this.settingsFragment;
	}
	
	// Instantiate and insert an in app browser fragment into the activity's layout
	private InAppBrowserFragment showInAppBrowser() {
		this.inAppBrowserFragment = new InAppBrowserFragment();
		addFragment( this.inAppBrowserFragment );
		return this.inAppBrowserFragment;
	}
	
	// Clean up any transient fragments created
	private void removeTransientFragments() {
		removeArticleFragment();
		removeInAppBrowserFragment();
	}
	
	private void removeFragment(Fragment fragment) {
		// Check non-null
		if ( fragment == null ) {
			return;
		}
		// Remove fragment
		FragmentManager fm = getSupportFragmentManager();
		// Clearing the reference stops the next showFragment from hiding a fragment already
		// removed.
		if( currentFragment == fragment) {
			currentFragment = null;
		}
		fm.beginTransaction().remove( fragment ).commit();
	}
	
	private void removeArticleFragment() {
		removeFragment( articleFragment );
		this.articleFragment = null;
	}
	
	private void removeInAppBrowserFragment() {
		viewController.resetInAppBrowser();
		removeFragment( inAppBrowserFragment );
		this.inAppBrowserFragment = null;
	}
	
	
	/***********************************************************************************************
	 * Error/message dialogs
	 **********************************************************************************************/
	// Display an alert with a custom title & message
	private void showAlertDialog( String dialogTitle, String dialogMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		
		builder
			.setTitle( dialogTitle )
			.setMessage( dialogMessage );
		builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
			
			}
		});
		
        // The dialog is built on the calling thread and shown on the UI thread, so callers off the
        // UI thread can use it.
        runOnUiThread( new Runnable(){
            @Override
            public void run() {
                builder.create().show();
            }
        });
	}
	
	// Show an error dialog, using string resources for the title & message
	public void showErrorDialog( int titleResId, int messageResId ) {
		showAlertDialog( getString( titleResId ), getString( messageResId ) );
	}
	
	

	
	/***********************************************************************************************
	 * Intent handling methods
	 **********************************************************************************************/

	// Handle the link argument (deep link)
	private void handleDeepLinkIntent(Intent intent ) {
		handleUri( intent.getData() );
	}
		
	// Handle urgent push notification intents
	private void handleUrgentIntent(Intent intent) {
		if( intent.getExtras() != null ){
			// The intent is held until the web app asks for it through handlePendingIntent.
			pendingIntent = intent;
			callWebApp("AppApi.editions.urgentRequestData");
		}
	}
	
	// Entry point for handling different kinds of intent
	private void handleIntent( Intent intent ) {

		// Deep link case
		if( intent.getData() != null && intent.getData().getScheme().equals( getResources().getString( R.string.url_scheme ) ) ) {
		
			handleDeepLinkIntent( intent );
		
		// Push notifications case
		} else {
		
			// Any intent that is not a deep link with the app's scheme is treated as a
			// notification. It is handled only if it carries extras.
			handleUrgentIntent( intent );
		}


	}
	
	private void sendEditionPurchaseData() {
		callWebApp("AppApi.user.setEditionPurchaseData", purchaseData.getEncodedEditions());
	}

	private void updatePurchaseData(String id) {
		// Load up and send edition purchase data
		callMainWebApp("AppApi.updatePurchaseData", purchaseData == null ? "" : purchaseData.getEncodedEditions(), id);
	}



	public boolean isEmbedded() {
		return embedded;
	}

	@Override
	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}


	
	/***********************************************************************************************
	 * Javascript API methods
	 **********************************************************************************************/

    // JavaScript API login method
    @Override
    public void login( String username, String password ) {
        callWebApp("AppApi.session.login", JsEscaper.escape(username), JsEscaper.escape(password));
    }

    // JavaScript API reset password method
    @Override
    public void resetPassword( String username ) {
        callWebApp( "AppApi.session.resetPassword", JsEscaper.escape(username));
    }

	public void onReauthenticated() {
		// Makes the content visible again after lockDrawerAndHideContent hid it.
		showProgress();
        lastAuthTime = System.currentTimeMillis();
		reauthPending = false;
	}

	@Override
	public void checkReauthentication() {
		KeyguardManager km;
		long now = System.currentTimeMillis();
        // The config value is in seconds and must be a whole number, or parseLong throws. For
        // example, "300" gives 300,000 ms.
        long timeout = Long.parseLong(Config.getString("deviceReauthenticationTime")) * 1000L;
        // lastAuthTime starts at 0, so the first check after launch always locks on a secure
        // device. After onReauthenticated, the lock returns only once the timeout has passed.
        boolean shouldLock = (now - timeout) > lastAuthTime;
		if ( shouldLock ) {
			// reauthPending stops a second prompt from stacking while one is already showing. It
			// is cleared only in onReauthenticated.
			if ( !reauthPending ) {
				km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
				// On a device without a secure lock screen there is nothing to confirm with, so
				// the content stays visible.
				if (km.isKeyguardSecure()) {
					reauthPending = true;
					lockDrawerAndHideContent();
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
						showBiometricPrompt();
					} else {
						startDeviceCredentialPrompt();
					}
				}
			}
		}
	}

	@Override
	public void goLatestEdition( Long editionId, String accessibility, String fileUri ){
		callWebApp( "AppApi.magicLinks.goLatestEdition", editionId.toString(), JsEscaper.escape(fileUri), JsEscaper.escape(accessibility));
	}
	
	@Override
	public void sendMessage(String messageJson) {
		callWebApp("AppApi.handleMessage", JsEscaper.escape(messageJson));
	}

    // JavaScript API method
    @Override
    public void saveCategoryList(String categoryListJson) {
        try {

            String value = Reader.getCrypto().encrypt( categoryListJson );
            dataStore.save( value, "categoryList");
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            showErrorDialog( R.string.categories_save_error, R.string.error_message );
        }
    }
	
	@Override
	public void sendWrapperMessage(String data) {

		// If the wrapper web view is not open we don't bother to trigger the below call as the 'wrapperAction.handleMessage' on the web side won't exist
		if ( !webViewOpen ) return;

		callMainWebApp("wrapperAction.handleMessage", JsEscaper.escape(data));
	}

	@Override
	public void handleViewMessage(String message) {
		viewController.handleMessage(message);
	}

	@Override
	public void onEditionInfo(long editionId, String info) {
		viewController.updateEditionInfo(info);
	}
	
	@Override
	public void loadCategories(){
        try {
			// Load and send up category list
            String categoryList = Reader.getCrypto().decrypt( dataStore.load("categoryList") );
			// The stored value is sent as-is and decoded only for the categories view. A missing
			// file just means nothing has been saved yet, so it gives no dialog.
			callMainWebApp("AppApi.categoriesList", categoryList);

			// Update download categories list
			handleCategories(Base64Decoder.decode(categoryList));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {

            if (!( e instanceof FileNotFoundException ))  {
				showErrorDialog( R.string.categories_load_error, R.string.error_message );
        	}
		}
	}
	
	@Override
	public void onInventoryChanged() {
		Logger.warn("BaseActivity", "Broadcast notification received - querying inventory.");
		this.queryInventory();
	}

    @Override
	public void setBillingState(boolean available, String data) {
		// billingReady has three states. null means setup has not happened or has failed. false
		// means billing was reported unavailable; once false, a later available=true matches no
		// branch and changes nothing. true means billing is ready.
		if ( !available ) {
			billingReady = false;
		} else if (billingReady == null) {
			// Setup happens only on the first available report. Later reports only refresh the
			// edition data.
			this.purchaseData = EditionList.fromEncodedJson(data);
			this.setupBilling();
		} else if (billingReady) {
			if (this.purchaseData != null) {
				this.purchaseData.loadEncodedEditions(data);
				this.sendEditionPurchaseData();
			}
		}
	}

	@Override
	public void updateEditionAccess(String type, boolean result, String editionId) {
		AccessManager.INSTANCE.setEditionAccess(type, editionId, result);
		refreshAccessStates();
	}
	
	@Override
	public void updateDownloadCategories(String categories) {
		// Update each download's categories
		JsonArray list = new JsonParser().parse( Base64Decoder.decode(categories) ).getAsJsonArray();

		for (int i = 0; i < list.size(); i++) {
			JsonObject object = list.get(i).getAsJsonObject();

			long editionId = object.get("editionId").getAsLong();
			// Entries for editions with no download are skipped.
			if (DownloadManager.INSTANCE.hasDownload(editionId)) {
				Download download = DownloadManager.INSTANCE.getDownload(editionId);
				JsonArray categoryArray = object.getAsJsonArray("categories");
				Type t = new TypeToken<List<String>>() {}.getType();
				download.setCategories( new Gson().fromJson(categoryArray, t));
			}
		}
	}

    @Override
    public void dismissLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    @Override
    public void dismissSessionDialog() {
        if (sessionDialog != null && sessionDialog.isShowing()) {
            sessionDialog.dismiss();
        }
    }

    @Override
    public void checkSecurityOnStart() {
        KeyguardManager km = (KeyguardManager) getSystemService( Context.KEYGUARD_SERVICE );
        // Unlike checkKeyguardSecurity, this always continues start-up when the device is secure.
        if( km.isKeyguardSecure() ) {
            callWebApp("AppApi.continueStartup");
        } else {
            callWebApp("AppApi.showForcedSecurityPage");
            setSecurityLock(true);
            securityForced = true;
        }
    }

    @Override
    public void handlePurchaseVerification(String purchaseResultJson) {
        // Check for success and act accordingly
        PurchaseVerificationResult purchaseResult = PurchaseVerificationResult.createFromEncodedJson(purchaseResultJson);

        long editionId = purchaseResult.getEditionId();
        String purchaseVerificationType = purchaseResult.getPurchaseVerificationType();

        // Verification failed, app specific logic to run
        if ( !purchaseResult.verificationSucceeded() ) {
            // Check for connectivity errors and show message
            if ( purchaseResult.requestFailedToSend() ) {
                // A request that never reached the server marks every purchase in the inventory as
                // failed verification.
                inventory.failAllPurchases();
                Logger.error("BaseActivity", "Purchase verification request failed to send to server. Error status: " + purchaseResult.getErrorStatus() + "; Error thrown: " + purchaseResult.getErrorThrown());
                String dialogTitle = StringResources.getString("msg.error");
                String dialogMessage = purchaseResult.getMessageForErrorStatus();
                showAlertDialog( dialogTitle, dialogMessage);
                // Exit
                return;
            }

            // Verification failed, update inventory accordingly
            inventory.setVerificationState( PurchaseUtils.skuFromEditionId(editionId), Purchase.VerificationState.FAILED);
            Logger.error("BaseActivity", "Purchase verification failed on server for edition " + editionId + " with code " + purchaseResult.getErrorCode());

            // If post-purchase was not verified then report error back to user and stop
            if ( purchaseVerificationType.equals("postPurchase") ){
                // A failed post-purchase check stops here, so the purchase is never completed and
                // no edition data is set.
                String dialogTitle = StringResources.getString("msg.error");
                String dialogMessage = purchaseResult.getMessageForErrorStatus();
                showAlertDialog( dialogTitle, dialogMessage);
                return;
            }
        }

        // Set in-memory purchase data for verification result
        if ( purchaseResult.hasAccessKey() ){
            // Reached on success, or on a failed inventory-query check. purchaseData must be set
            // by now, which setBillingState does before billing setup.
            purchaseData.setKey(editionId, purchaseResult.getAccessKey());
        }
        purchaseData.setUrl(editionId, purchaseResult.getUrl());
        purchaseData.setWrapperZipUrl(editionId, purchaseResult.getWrapperZipUrl());
        purchaseData.setArticleViewUrl(editionId, purchaseResult.getArticleViewUrl());
        purchaseData.setContentDecryptionKey(editionId, purchaseResult.getContentDecryptionKey());

        String skuToPurchase = PurchaseUtils.skuFromEditionId(editionId);

        // Only a verified new purchase is completed with the billing helper. The purchase added in
        // launchPurchaseFlow must still be in the inventory under this SKU.
        if ( purchaseVerificationType.equals("postPurchase") ){
            // Update Inventory verification state
            inventory.setVerificationState(skuToPurchase, Purchase.VerificationState.VERIFIED);
            purchaseData.updateOwnedItems(inventory.getVerifiedPurchases());

            sendEditionPurchaseData();
            updatePurchaseData(String.valueOf(purchaseResult.getEditionId()));

            refreshAccessStates();

            // Complete the purchase
            billingHelper.acknowledgePurchase(inventory.getPurchase(skuToPurchase).getOriginalPurchase());
        }else if ( purchaseVerificationType.equals("postInventoryQuery") ){

            // A failed check from an inventory query is still recorded, so access can be
            // withdrawn.
            Purchase.VerificationState verification;
            if (purchaseResult.verificationSucceeded()){
                verification = Purchase.VerificationState.VERIFIED;
            }else{
                verification = Purchase.VerificationState.FAILED;
            }
            inventory.updateVerificationState(skuToPurchase, verification, new VerificationFinishedListener() {
                @Override
                public void onVerificationFinished() {
                    purchaseData.updatePrices(inventory.getSkuDetails());
                    purchaseData.updateOwnedItems(inventory.getVerifiedPurchases());
					refreshAccessStates();

					// Send updated purchase data
					sendEditionPurchaseData();
                }
            });
        }
    }

	@Override
	public void purchaseEdition(String editionId) {
		launchPurchaseFlow(PurchaseUtils.skuFromEditionId(Long.parseLong(editionId)));
	}


	// Handle external requests to open an edition
	private void openEdition( String editionId, String articleId ) {
		// Throws NumberFormatException for a non-numeric id.
		long id = Long.parseLong(editionId);

		// Embedded mode hands the edition to the web app with its file URI and access string.
		// Otherwise the wrapper page is reloaded with query parameters, and articleId becomes the
		// page number.
		if ( isEmbedded() ) {
			String url = DownloadManager.INSTANCE.getFileUri(id);
			UserSession s = Reader.getUserSession();
			String email = s.getCurrentUser();
			String hash = AccessManager.INSTANCE.getAccess(s.getUserId(email), id).getAccessibilityString();
			callWebApp( "AppApi.magicLinks.goEdition", editionId, articleId, JsEscaper.escape(url), JsEscaper.escape(hash));
		} else {
			Uri uri = Uri.parse(BaseWebFragment.WRAPPER_PAGE).buildUpon()
					.appendQueryParameter("goToEditionListWithEdition", editionId)
					.appendQueryParameter("atPageNumber", articleId)
					.build();
			sideFragment.loadUrl(uri.toString());
		}

	}

	@Override
	public void parseCustomTabs() {
		String data;
		JSONArray tabs;

		try {
			data = Config.getString("customTabs");
			tabs = new JSONArray(data);
			for (int i = 0; i < tabs.length(); i++) {
				JSONObject tab = (JSONObject) tabs.get(i);
				customTabUrls.add(tab.getString("src"));
				// A parse error stops the loop, keeping tabs already added.
				if (!tab.getBoolean("isExternal")) {
					internalTabUrls.add(tab.getString("src"));
				}
			}
		} catch (JSONException e) {
			Logger.warn("BaseActivity", "Error parsing custom tabs: " + e);
		}
	}

	@Override
	public void showPendingError(){

		if ( !hasText( this.pendingErrorMessage ) ) return;

		callWebApp("AppApi.session.displayErrorMessage", JsEscaper.escape(this.pendingErrorMessage));
		// Cleared after sending, so each error is shown once.
		this.pendingErrorMessage = null;
	}

	@Override
	public void setPendingError(String errorMessage ){
		this.pendingErrorMessage = errorMessage;
	}

	@Override
	public void logMessage(String message ){
		ErrorReporter.log(message);
	}

    @Override
	public void onPageClosed(String url) {
		if ( pendingCloseUrl != null && url.equals(pendingCloseUrl) ) {
			setLatestEditionOnWrapper();
			pendingCloseUrl = null;
		}
	}

	@Override
	public void closeDrawer() {
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

    @Override
	public void openInAppBrowser(String url) {
		// Remembered so that returnToPreviousFragment can go back to it; the browser itself is not.
		if ( inAppBrowserFragment == null || currentFragment != inAppBrowserFragment ) {
			previousFragment = currentFragment;
		}
		if ( inAppBrowserFragment != null ) {
			viewController.setCurrentFragmentUrl();
		}
		viewController.hideActionBar();
		showEditionListFragment();
		inAppBrowserFragment.loadUrl( url );
	}

	@Override
	public void onInAppBrowserPageChanged() {
		if ( inAppBrowserFragment != null && !inAppBrowserFragment.isAtStartPage() ) {
			viewController.setCurrentFragmentUrl();
		}
	}

	@Override
	public void openPdf(String path) {
		pdfPath = path;
		// The path is Base64-encoded to pass as the viewer's file parameter.
		openInAppBrowser("file:///android_asset/content/pdfjs/web/viewer.html?file=" + Base64Encoder.encode(path));
	}

	@Override
	public void setLatestEdition(String editionData) {
		this.latestEditionJson = editionData;
		setLatestEditionOnWrapper();
		if (latestEditionRequested) {
			latestEditionRequested = false;
			loadLatestEdition();
		}
	}

	@Override
	public void setDialogMessage(String message)
	{
		if (sessionDialog != null && sessionDialog.isShowing()) {
			TextView dialogContent = sessionDialog.findViewById( R.id.dialog_message );
			dialogContent.setVisibility(View.VISIBLE);
			dialogContent.setText(message);
		}
	}

	public void setLatestEditionOnWrapper() {
		callMainWebApp("setLatestEdition", this.latestEditionJson);
	}

	@Override
    public void showModal(String[] args){

		AlertDialog.Builder alertModal = new AlertDialog.Builder(this);
		alertModal.setTitle(args[0]).setMessage(args[1]);

		// Create the buttons
		final String[] buttons = Arrays.copyOfRange(args, 2, args.length);
		// args holds the title, the message, then the button labels. The last label is the
		// positive button, the one before it negative, and the third from last neutral, but only
		// when there are exactly three buttons. Each button reports its index in the label list;
		// for labels [Cancel, Later, OK], OK sends 2. At least one label is needed or this index
		// is out of range.
		alertModal.setPositiveButton(buttons[buttons.length-1], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				sideFragment.callWebMethod("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length-1));
			}
		});

		if(buttons.length >= 2) {
			alertModal.setNegativeButton(buttons[buttons.length-2], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					sideFragment.callWebMethod("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length-2));
				}
			});
		}

		if(buttons.length == 3) {
			alertModal.setNeutralButton(buttons[buttons.length-3], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					sideFragment.callWebMethod("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length-3));
				}
			});
		}

		runOnUiThread( new Runnable(){
			@Override
			public void run() {
				alertModal.create().show();
			}
		});
	}

    @Override
	public void sendUserCredentials() {
		String email;
		String token;

		if (!Config.isEnabled("sendUserCredentialsToInAppPages")) {
			return;
		}

		UserSession session = Reader.getUserSession();
		email = session.getCurrentUser();
		if (hasText(email)) {
			token = session.getToken(email);

			callMainWebApp("onUserCredentialsAvailable", JsEscaper.escape(session.getUserId(email)), JsEscaper.escape(token));
		}
	}

	@Override
	public void showSessionDialog(String progressMessage, String displayDialog )
	{

		// Only the exact string "true" enables the action button.
		boolean actionEnabled = displayDialog.equals("true");

		if ( this.sessionDialog != null && this.sessionDialog.isShowing() ) return;

		AlertDialog.Builder sessionPopup = new AlertDialog.Builder( this );
		sessionPopup.setView(LayoutInflater.from(this).inflate( R.layout.dialog_session, null ));




		if ( actionEnabled )
		{
			sessionPopup.setPositiveButton(progressMessage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {}
			});
		}

		// Clearing the reference lets the next call show a new dialog.
		sessionPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) { sessionDialog = null; }
		});


        runOnUiThread( new Runnable(){
            @Override
            public void run() {
                sessionDialog = sessionPopup.create();
                sessionDialog.show();
                if (actionEnabled) {
                    // Replaced after show() so that pressing the button does not close the dialog.
                    sessionDialog.getButton( DialogInterface.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String powerPassword = null;
                            String domain = null;
                            String email = null;
                            callWebApp( "AppApi.session.onSessionAction", '"' + email + '"', '"' + domain + '"', '"' + powerPassword + '"' );
                        }
                    });
                }
            }
        });
	}

	@Override
    public void showLoginDialog(String[] stringArray) {

        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }

        final AlertDialog.Builder loginDialogBuilder = new AlertDialog.Builder( this );
		// stringArray holds the title, the username hint, the password hint, the reset label and
		// the login label, in that order.
		loginDialogBuilder.setTitle(stringArray[0]);
		final View loginDialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
		loginDialogBuilder.setView(loginDialogContent);
		final EditText usernameField = loginDialogContent.findViewById(R.id.username);
		final EditText passwordField = loginDialogContent.findViewById(R.id.password);
		usernameField.setHint(stringArray[1]);
		passwordField.setHint(stringArray[2]);


        loginDialogBuilder.setNeutralButton(stringArray[3], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing, will be overridden below
            }
        });
		loginDialogBuilder.setPositiveButton(stringArray[4], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Do nothing, will be overridden below
			}
		});

        loginDialogBuilder.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loginDialog = null;
            }
        });
        runOnUiThread( new Runnable(){
            @Override
            public void run() {
                loginDialog = loginDialogBuilder.create();
                loginDialog.show();
				// Handlers are replaced after show(), since getButton returns null before.
				// Replacing them keeps the dialog open after a click, so it stays until
				// dismissLoginDialog or a user dismiss.
				loginDialog.getButton( DialogInterface.BUTTON_NEUTRAL ).setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick(View view) {
						callWebApp( "AppApi.session.resetPassword", '"' + Base64Encoder.encode(usernameField.getText().toString()) + '"');
					}
				});
                loginDialog.getButton( DialogInterface.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        String email = usernameField.getText().toString();
                        String password = passwordField.getText().toString();

                        // Both values are Base64-encoded and wrapped in quotes to form JavaScript
                        // string arguments.
                        callWebApp( "AppApi.session.login", '"' + Base64Encoder.encode(email) + '"', '"' + Base64Encoder.encode(password) + '"' );
                    }
                });
            }
        });
    }

	@Override
	public void showLoginIssue(String message, boolean isError) {
		if ( Config.isEnabled("useStaticLoginPage") ) {
			callMainWebApp("onLoginIssue", JsEscaper.escape(message), isError ? "\"error\"" : "\"info\"");
		} else if (loginDialog != null && loginDialog.isShowing()) {
			TextView dialogContent = loginDialog.findViewById( R.id.dialog_message );
			dialogContent.setVisibility(View.VISIBLE);
			dialogContent.setText(message);
		}
	}
	
	@Override
	public void showEditionList(String editionListJson) {
		// purchaseData is null until setBillingState first reports billing as available. Until
		// then a fixed placeholder is sent instead.
		String encodedEditionList =
				Base64Encoder.encode( editionListJson );

		String editionPurchasesJson =
				(this.purchaseData == null ? Base64Encoder.encode( "{}" ) : this.purchaseData.getEncodedEditions());
		String encodedEditionPurchases =
				Base64Encoder.encode( editionPurchasesJson );

		// Divide each string into chunks
		List<String> editionListChunks = splitIntoChunks( encodedEditionList );
		List<String> editionPurchaseChunks = splitIntoChunks( encodedEditionPurchases );

		// Each time we make a call to show edition list, we keep track of the time
		String timestamp = String.valueOf(new Date().getTime());

		// Call JS function with chunks until all chunks used
		int numChunks = Math.max(editionListChunks.size(), editionPurchaseChunks.size());
		// One call per chunk index, up to the longer of the two lists; the shorter list is padded
		// with "". For example, 1.9M characters of list and 0.1M of purchases give 3 calls, with
		// an empty purchase chunk at indexes 1 and 2. All calls share one timestamp and carry the
		// index and total, so each batch stays separate. If both strings are empty, nothing is
		// sent.
		for (int i=0; i<numChunks; i++) {
			String editionListChunk =
					String.format("\"%s\"",
							i < editionListChunks.size() ? editionListChunks.get( i ) : "");
			String editionPurchaseChunk =
					String.format("\"%s\"",
							i < editionPurchaseChunks.size() ? editionPurchaseChunks.get( i ) : "");

			String totalChunks = String.valueOf(numChunks);

			callMainWebApp("AppApi.editionList", editionListChunk, editionPurchaseChunk, timestamp, String.valueOf(i), totalChunks);

		}

	}


	
	/***********************************************************************************************
     * UI management methods
     **********************************************************************************************/	
	
	public void showEditionListFragment() {
		if (inAppBrowserFragment == null) {
			showInAppBrowser();
		}
		showFragment(inAppBrowserFragment);
	}

	public void showProgress() {
		findViewById(R.id.content_view).setVisibility(View.VISIBLE);
	}

	@Override
	public void onMainPageOpened(String url)
	{
		showMainPage();
		currentPageUrl = mainFragment.resolvePage(url);
	}

    @Override
    public void openPage(String url) {
        if (mainFragment != null) {
            // Blanking first keeps the old content from showing while the new page loads.
            mainFragment.loadUrl("about:blank");
        }
        showMainPage();

        // The stored URL drops state-changing keys, but the page stack is built from the full URL.
        currentPageUrl = UrlParams.removeParams( url, stateKeys);
		recordPageVisit(url);

        webViewOpen = false;

        mainFragment.loadUrl(url);

        // Show show top selection bar if this is the editions page or a tab on this page
        if (url.contains("editionList")) {
			if (url.contains("downloadsOnly")
					&& (!Config.isEnabled("enableCategoriesInDownloadsView")
					|| Config.isEnabled("enableCombinedDownloadsView")) ){

				// For combined downloads mobile view, pass in url and resolve as necessary
				if (Config.isEnabled("enableCombinedDownloadsView") && !Config.isEnabled("isPreview")) {
					viewController.showCombinedDownloads(url);
				} else {
					viewController.clearTabSelection();
					viewController.selectTab("downloads-page");
				}
			} else {
				viewController.highlightTab(!url.contains("downloadsOnly") ? "editions-page" : "downloads-page");
			}
        } else {
            viewController.clearTabSelection();

            // Select a tab, or remove selection if this page isn't part of tab bar's state
            if (url.contains(Config.getString("help-page"))) {
                viewController.selectTab("help-page");
            } else if (url.contains(Config.getString("home-page"))) {
                viewController.selectTab("home-page");
            } else if (url.contains(Config.getString("login-page"))) {
                viewController.selectTab("login-page");
            } else if (url.contains(Config.getString("start-page"))) {
				viewController.selectTab("start-page");
            } else {
                viewController.resetNavigationState();
            }
        }

        // Article and in-app browser fragments are rebuilt each time they are needed.
        removeTransientFragments();
    }

	// Open a specific article
	@Override
	public void openArticle( String editionId, String articleId, boolean animate ) {
		if ( mainFragment != null ) {
			mainFragment.loadUrl( "about:blank" );
		}
		showMainPage();
		webViewOpen = false;
		mainFragment.openArticleView(editionId, articleId, animate);
		viewController.clearTabSelection();
		viewController.resetNavigationState();

		removeTransientFragments();
	}
	
	// Open a specific edition
	@Override
	public void openEditionInBrowser(String url) {
		if ( articleFragment != null ) {
			articleFragment.loadUrl( "about:blank" );
		}
		showArticle();
		viewController.hideNavigation();
		articleFragment.loadUrl( url );
	}

	@Override
	public void showWrapperPage(String url)
	{
		showMainPage();
		webViewOpen = true;
		viewController.hideNavigation();
		mainFragment.loadUrl(url);
	}

	@Override
	public void showSettings() {
		if ( settingsFragment == null )
		{
			showSettingsFragment();
		}
		showFragment( settingsFragment );
		viewController.clearTabSelection();
		viewController.resetNavigationState();
	}

    @Override
	public void handleCategories(String categories) {
		viewController.showCategories( categories );
	}

	@Override
	public void handleUri( Uri uri ) {

		// Both patterns use matches(), so the whole URI must fit, including the trailing slash.
		// For example, <scheme>://pageLink/editionId/123/pageNumber/4/ opens edition 123 at page
		// 4, and <scheme>://pageLink/editionId/123/ opens it at page 1.
		if ( uri.getHost().equals( "pageLink" ) ) {
			Matcher pageMatcher = pageLinkPattern.matcher(uri.toString());
			Matcher editionMatcher = editionLinkPattern.matcher(uri.toString());
			String editionId = null;
			String pageNumber = null;
			if ( pageMatcher.matches() ) {
				editionId = pageMatcher.group(1);
				pageNumber = pageMatcher.group(2);
			}
			if ( editionMatcher.matches() ) {
				editionId = editionMatcher.group(1);
				pageNumber = "1";
			}
			// \d* also matches empty text, so empty ids are filtered out here.
			if ( isPresent( editionId ) && isPresent( pageNumber )) openEdition( editionId, pageNumber);
		} else if ( uri.getHost().equals("latest-edition") ) {
			openLatestEdition();
		}
		else {
			if (isEmbedded()) {
				callWebApp("AppApi.magicLinks.goTab", JsEscaper.escape(uri.getHost()));
			}
			else {
				Uri wrapperUri = Uri.parse(BaseWebFragment.WRAPPER_PAGE).buildUpon()
						.appendQueryParameter("goToTab", uri.getHost())
						.build();
				sideFragment.loadUrl(wrapperUri.toString());
			}
		}
	}

	private void openLatestEdition() {
		// With no latest-edition data yet, the request waits; setLatestEdition completes it when
		// the data arrives.
		if ( isEmpty(latestEditionJson) ) {
			latestEditionRequested = true;
		} else {
			loadLatestEdition();
		}
	}

	private void loadLatestEdition() {
		String editionId;
		try {
			// The stored data is Base64 JSON with editionId and userId, and userId is itself
			// Base64. An empty editionId does nothing.
			JSONObject latestEdition = new JSONObject(Base64Decoder.decode(this.latestEditionJson));
			editionId = latestEdition.getString("editionId");
			String userId = latestEdition.getString("userId");
			if (isEmpty(editionId)) return;
			Long id = Long.parseLong(editionId);

			String hash = AccessManager.INSTANCE.getAccess(Base64Decoder.decode(userId), id).getAccessibilityString();
			String url = DownloadManager.INSTANCE.getFileUri(id);

			goLatestEdition( id, hash, url );

		}
		catch (JSONException e) {
			Log.e("LatestEdition", "Failed to load the latest edition data", e);
		}
	}



	/***********************************************************************************************
	 * Javascript interface management methods
	 **********************************************************************************************/	
	
	// Call method in web app
	@Override
	public void callWebApp( String methodName, String... params ) {
		sideFragment.callWebMethod( methodName, params );
	}
	
	// Call method in main content web app
	@Override
	public void callMainWebApp(String methodName, String... params) {
		mainFragment.callWebMethod(methodName, params);
	}

	

	
	/***********************************************************************************************
	 * Sliding menu methods
	 **********************************************************************************************/
	
    @Override
    public void openDrawer() {
		drawerLayout.openDrawer( Gravity.LEFT );
    }

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	

	/***********************************************************************************************
	 * Util methods
	 **********************************************************************************************/

	// Split message from api into pieces of maximum 900,000 characters
	private List<String> splitIntoChunks( String message ) {
		
		// Split json into chunks
		List<String> chunks = new ArrayList<String>();
		
		// Splits into pieces of at most 900,000 characters. For example, a 2,000,000 character
		// message gives 900,000, 900,000 and 200,000, unless a cut is moved back by the percent
		// rule below. An empty message gives an empty list.
		int index = 0;
		while ( index < message.length() ) {
			int endIndex = Math.min( index + 900000, message.length() );
			String chunk = message.substring( index, endIndex );

			// Check if chunk ends with % symbol - if so, change endIndex so that we don't split at any percent sign
			int percentIndex = chunk.indexOf( "%", chunk.length() - 2 );
			// If a '%' falls in the last two characters of a chunk that is not the final one, the
			// cut moves back to just before the '%'. The '%' and the characters after it then
			// start the next chunk. Since such a chunk is 900,000 long, the cut lands at 899,998
			// or later, so the index always advances and the loop ends.
			if ( percentIndex >= 0 && chunk.length() + index < message.length() ) {
				endIndex = percentIndex + index;
				chunk = message.substring( index, endIndex );
			}

			index = endIndex; // Increment
			
			chunks.add( chunk );
		}
		
		return chunks;
	}
	
	/**
	 * Opens an activity, showing a message if no such activity is available
	 *
	 * @param intent intent
	 * @param packageMissing error message
	 *
	 * @return true if the activity was started, false if the error message was shown
	 */
	@Override
	public boolean startActivitySafely( Intent intent, int packageMissing ) {
		try {
			startActivity( intent );
			return true;
		} catch ( ActivityNotFoundException e ) {
			Toast.makeText( this, packageMissing, Toast.LENGTH_SHORT ).show();
			return false;
		}
	}
	
	@Override
	public void startIntents( List<Intent> intentList, int messageId ) {
		try{
			startActivities(intentList.toArray(new Intent[intentList.size()]));
		} catch ( ActivityNotFoundException e ) {
			Toast.makeText( this, messageId, Toast.LENGTH_SHORT ).show();
		}
	}

	@Override
	public boolean hasPermission( String type ){
		return checkSelfPermission( type ) == PackageManager.PERMISSION_GRANTED;
	}

	private void showBiometricPrompt() {
		// Any error, including the negative button, falls back to the device credential screen. A
		// failed match leaves the prompt open for another try.
		BiometricPrompt biometricPrompt = new BiometricPrompt(this, new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				// If there is any error, just prompt for DEVICE_CREDENTIAL instead
				startDeviceCredentialPrompt();
			}

			@Override
			public void onAuthenticationFailed() {
				super.onAuthenticationFailed();
			}

			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);
				onReauthenticated();
			}
		});

		// Weak biometrics without device credential require a negative button, so one is set.
		biometricPrompt.authenticate( new BiometricPrompt.PromptInfo.Builder()
				.setTitle(StringResources.getString("app.reauthenticate.title"))
				.setSubtitle(StringResources.getString("app.reauthenticate.message"))
				.setNegativeButtonText(StringResources.getString("app.reauthenticate.exit"))
				.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				.build());
	}

	public void startDeviceCredentialPrompt() {
		KeyguardManager km = (KeyguardManager) getSystemService( KEYGUARD_SERVICE );
		Intent authIntent = km.createConfirmDeviceCredentialIntent(StringResources.getString("app.reauthenticate.title"), StringResources.getString("app.reauthenticate.message"));
		// A null intent means no secure lock screen. Nothing is shown, and reauthPending stays
		// set.
		if (authIntent != null) {
			try {
				startActivityForResult(authIntent, 2);
			} catch (ActivityNotFoundException e) {
				// With no screen to confirm the user, the app closes rather than staying unlocked.
				finishAffinity();
			}
		}
	}

	@Override
	public void setSecurityLock( boolean locked ) {
		if ( locked ) {
            this.securityLockActive = true;
            viewController.hideNavigation();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		else {
            this.securityLockActive = false;
            viewController.showNavigation();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
    }


	/** Set edition modal preferences */
	@Override
	public void showEditionModal( String[] stringArray) {

		// stringArray holds the title, the message, the checkbox label, the live label, the
		// download label and the cancel label.
		if ( this.editionModalDialog != null && this.editionModalDialog.isShowing() ) return;

		// Check if modal should open or not
		final EditionModalPreferences modalPreferences = Reader.getPreferences().getEditionModalPreferences();


		// A remembered choice skips the dialog. "Always download" is checked before "always open
		// live".
		if ( modalPreferences.alwaysDownload() ) {
			sideFragment.callWebMethod("AppApi.openEditionModal.download");
			return;
		}

		if ( modalPreferences.alwaysOpenLive() ) {
			sideFragment.callWebMethod("AppApi.openEditionModal.openLive");
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder( this );

		builder.setTitle( stringArray[0] );
		builder.setMessage( stringArray[1] );

		View checkBoxView = View.inflate(this, R.layout.dialog_edition_modal, null);
		final CheckBox checkBox = checkBoxView.findViewById(R.id.remember_choice_checkbox);

		checkBox.setText(stringArray[2]);
        builder.setView( checkBoxView );

		builder.setNegativeButton( stringArray[3], new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				sideFragment.callWebMethod("AppApi.openEditionModal.openLive");

				if( checkBox.isChecked() ) modalPreferences.setAlwaysOpenLive();
			}
		});

		builder.setPositiveButton(stringArray[4], new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				sideFragment.callWebMethod("AppApi.openEditionModal.download");

				if( checkBox.isChecked() ) modalPreferences.setAlwaysDownload();
			}
		});

		builder.setNeutralButton(stringArray[5], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				sideFragment.callWebMethod("AppApi.openEditionModal.cancel");
			}
		});

        runOnUiThread( new Runnable(){
            @Override
            public void run() {
                (editionModalDialog = builder.create()).show();
            }
        });
	}

	@Override
	public void handlePendingIntent() {
		// Callers check hasPendingIntent first. The field is cleared before use, so each intent is
		// handled once. editionId takes priority over deepLink, and both extras must be Strings.
		Intent intent = this.pendingIntent;
		this.pendingIntent = null;
		if ( intent.getExtras().containsKey( "editionId" )) {
			openEdition( ( String ) intent.getExtras().get( "editionId" ), "1");
		} else if ( intent.getExtras().containsKey( "deepLink" )) {
			handleUri( Uri.parse(( String ) intent.getExtras().get( "deepLink" )) );
		}
	}

	@Override
	public boolean hasPendingIntent() {
		return this.pendingIntent != null;
	}

}
