/*
 * Hosts every screen of the scanner app in one container, swapping the live camera scanner, scan
 * results, history lists, settings and code-creation screens in and out by tag. The camera path
 * starts the ML Kit based capture fragment and falls back to the ZXing-based CodeScanFragment when
 * that fragment reports it is not scanning. Each decoded code becomes a HistoryItem that is either
 * posted as a bulk result, opened as a link, or shown in a result fragment, with canScan and
 * linkHandled stopping repeat frames. showFragment keeps a hand-made back stack in tagStack and
 * fragmentsByTag that onBackPressed pops, while onFragmentChanged, called back by fragments,
 * records currentTag and reconfigures the toolbar and featureManager. Camera permission uses
 * request codes 4 (ZXing) and 8 (vision), whose grant flags onResume consumes to start the
 * matching scanner.
 */
package com.prilano.barcodeapp.ui;

import app.oblarel.AdBannerController;
import app.attach.AttachCallback;
import app.barcode.BarcodeTypeFragment;
import app.barcode.QrDialogFragment;
import app.barcode.ToolbarHost;
import app.history.HistoryFragment;
import app.prefs.Analytics;
import app.prefs.BarcodeCaptureBinder;
import app.prefs.PrefsFragment;
import app.prefs.ResultFragment;
import app.scan.ScanManager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import model.HistoryItem;
import com.google.zxing.ResultMetadataType;

import parsed.ParsedResultType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import common.AppPreferences;
import common.EventLogger;
import common.FragmentHost;
import common.ViewHelper;

import database.HistoryDatabase;

import util.Bundles;
import handler.ResultDisplayable;

import com.google.zxing.Result;

import qr.code.scanner.qr.code.reader.R;

import tracking.EventTracker;

import scanner.FragmentCallback;
import scanner.ScanFragment;
import scanner.ValueCallback;

import callbacks.FragmentCallbacks;

import vision.BarcodeCallback;
import vision.CaptureFragment;
import vision.FrameCallback;
import vision.ScanResultTag;
import vision.ScanStateListener;

import helper.ScanHelper;

import codescan.CodeScanFragment;

import com.google.mlkit.vision.barcode.common.Barcode;

import ui.BottomNavController;
import ui.ScanUiHelper;

import text.ResultText;

public final class BarcodeCaptureActivity extends AppCompatActivity
		implements FragmentHost, FragmentCallbacks.FragmentEventListener, BarcodeTypeFragment.OnTypeSelectedListener, ToolbarHost {

	/**
	 * Listener installed on the most recent vision scanner by startMobileVision; it is replaced on
	 * each new scanner.
	 */
	BarcodeCallback barcodeCallback;
	/**
	 * Forwards per-frame results to deliverResult; startMobileVision attaches it to the scanner
	 * only when ScanResultTag.isEnabled() is true.
	 */
	FrameCallback frameCallback = (result, bitmap, timestamp) -> {
		deliverResult(result, bitmap, timestamp);
	};

	/**
	 * Listener installed on the most recent ZXing scanner by startZxingScanner.
	 */
	CodeScanFragment.CodeScanListener scanCallback;

	/**
	 * Set true when startMobileVision creates a vision scanner and false when that scanner falls
	 * back to ZXing.
	 */
	boolean cameraStarted = false;

	ViewGroup cameraContainer;
	public BottomNavController toolbarController;

	/**
	 * Set only by onFragmentChanged, so it names the screen a fragment last reported as shown;
	 * back handling, menus and instance saving look fragments up by it.
	 */
	String currentTag;
	Fragment currentFragment;
	/**
	 * previousTag and currentFragment are written by showFragment for the fragment it just
	 * committed, and become the entry pushed onto the stack by the next showFragment call that
	 * adds to the stack.
	 */
	public String previousTag;
    /**
     * Maps each stacked tag to the fragment instance to show again; it holds exactly the tags in
     * tagStack, because showFragment and onBackPressed always add and remove them together.
     */
    public HashMap<String, Fragment> fragmentsByTag;
    /**
     * Back order of stacked tags, newest last; showFragment removes a tag before re-adding it, so
     * each tag appears at most once.
     */
    public ArrayList<String> tagStack;

    ScanManager captureController;
	/**
	 * Tag from the previous onFragmentChanged call, used there to detect that the user has just
	 * left the result screen.
	 */
	String lastTag;

	/**
	 * Set when the camera is granted, or when the user is sent to app settings, for request code
	 * 4; onResume consumes it to start the ZXing scanner.
	 */
	boolean zxingPermissionGranted = false;
	/**
	 * Same as the ZXing flag, but for request code 8 and the vision scanner.
	 */
	boolean visionPermissionGranted = false;

    /**
     * Becomes true once a scan has opened a link or a result screen; while true, scanner listeners
     * ignore further codes, and screen changes back to the scanner clear it.
     */
    public boolean linkHandled = false;

    AdBannerController featureManager = new AdBannerController();
	/**
	 * Together with lastEnableTime and scanCooldownMs, gates every decoded result through canScan.
	 */
	boolean captureEnabled = true;
	boolean interstitialShown = false;
	public boolean bulkMode = false;
	SharedPreferences prefs;
	EventTracker eventTracker;
	ScanHelper scanHelper;
	long lastEnableTime;
	/**
	 * Cooldown in milliseconds measured from lastEnableTime.
	 */
	long scanCooldownMs = 3000L;
	/**
	 * When true, canScan skips the cooldown but still requires captureEnabled.
	 */
	boolean forceCapture = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        fragmentsByTag = new HashMap<>();
        tagStack = new ArrayList<>();
        prefs = AppPreferences.get(this);

        // A stored theme index above 0 selects a style from ScanManager.themeStyles; 0, the
        // default, keeps the manifest theme. It must be set before setContentView so that the
        // inflated views use it.
        int themeId = prefs.getInt("g_current_light_theme", 0);
        if (themeId > 0) {
            setTheme(ScanManager.themeStyles[themeId]);
        }

        // Stored mode 0 forces light, 1 forces dark, 2 (the default) leaves night mode alone, and
        // any other value follows the system. It is applied only on a fresh start, not when the
        // activity is recreated with saved state.
        int mode = prefs.getInt("g_preferences_force_theme_preff_mode", 2);
        if (mode != 2 && savedInstanceState == null) {
            int target;
            if (mode == 0) {
                target = AppCompatDelegate.MODE_NIGHT_NO;
            } else if (mode == 1) {
                target = AppCompatDelegate.MODE_NIGHT_YES;
            } else {
                target = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            }
            AppCompatDelegate.setDefaultNightMode(target);
        }

        setContentView(R.layout.barcode_capture);
        // The ScanManager needs the content view and prefs, so it is created after setContentView.
        captureController = new ScanManager(this, prefs);
        cameraContainer = findViewById(R.id.camera_content);

		Analytics.getInstance().init(getApplicationContext());
		Analytics.getInstance().logEvent("MainScreen");
        // Routes every event sent through the static EventLogger hook to Analytics.
        EventLogger.logger = new EventLogger.LogListener() {
            @Override
            public void log(String event, String... params) {
                Analytics.getInstance().logEvent(event, params);
            }
        };
		eventTracker = new EventTracker();
		eventTracker.init(this);
		scanHelper = new ScanHelper(this);
		toolbarController = ScanUiHelper.setupUi(this, prefs);
		// Capture stays disabled until featureManager reports it is attached; that callback
		// re-enables it and stamps lastEnableTime, so the 3000 ms cooldown in canScan counts from
		// that moment.
		captureEnabled = false;

		featureManager.attachToActivity(this, getResources().getBoolean(R.bool.is_right_to_left),
				new AttachCallback() {
					@Override
					public void onAttached(boolean loading, boolean hasError) {
						captureEnabled = true;
						lastEnableTime = System.currentTimeMillis();
					}
				}, new BarcodeCaptureBinder(this));

		// Without camera permission, startCamera runs at once and asks for it. With permission,
		// handleIntent runs first: if it consumes nothing the camera starts here, but if it
		// consumes the intent the camera starts only through the Runnable, which only the image
		// path hands on to scanImageUri.
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission || !handleIntent(getIntent(), new Runnable() {
			@Override
			public void run() {
				startCamera();
			}
		})) {
			startCamera();
		}
		// On each config load the experiment id is logged. When the experiment is active and ads
		// are enabled, the first load only clears first_open_ratee, and later loads ask for the
		// rating prompt with code 2.
		AppConfig.getInstance().addListener(new AppConfig.ConfigListener() {
			@Override
			public void onConfigLoaded(boolean remote) {
				Analytics.getInstance().logEvent("experiment_id",
						"experiment_id_param", AppConfig.getInstance().getExperimentId());
                SharedPreferences prefs = AppPreferences.get(BarcodeCaptureActivity.this);
                if (AppConfig.getInstance().isExperimentActive() && featureManager.isAdEnabled()) {
					if (!prefs.getBoolean("first_open_ratee", true)) {
						featureManager.checkAndShowRate(BarcodeCaptureActivity.this, 2);
					} else {
						prefs.edit().putBoolean("first_open_ratee", false).apply();
					}
				}
			}
		});
		// Of the saved screens, only settings is rebuilt, and with reset true so that any restored
		// PrefsFragment is replaced.
		if (savedInstanceState != null && savedInstanceState.containsKey("tag")) {
			String tag = savedInstanceState.getString("tag");
			if (PrefsFragment.TAG.equals(tag)) {
				showSettingsFragment(true);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passes no fallback Runnable, so an image without a code found starts nothing extra.
		handleIntent(intent, null);
	}

    public boolean handleIntent(Intent intent, Runnable onNothingFound) {
        if (intent != null) {
            try {
                String fileClipType = intent.getType();
                if (fileClipType != null) {
                    if (fileClipType.startsWith("image/")) {
                        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        captureController.scanImageUri(this, imageUri, false, onNothingFound);
                        return true;
                    } else if ("text/comma-separated-values".equals(fileClipType) || "text/csv".equals(fileClipType)) {
                        if ((intent.getClipData() != null && intent.getClipData().getItemCount() > 0) || intent.getData() != null) {
                            // The arguments -1, -1, -1, false make showBatchFragment pick the
                            // plain history tag.
                            final HistoryFragment batchFragment = showBatchFragment(-1, -1, -1, false);
                            // The import reports completion through the Runnable, which reloads
                            // the list only if the fragment shown for it is still added.
                            captureController.selectedUris = HistoryDatabase.importFromIntent(this, intent, false, 16, new Runnable() {
                                @Override
                                public void run() {
                                    if (batchFragment != null && batchFragment.isAdded()) {
                                        batchFragment.reloadHistory();
                                    }
                                }
                            });
                            return true;
                        }
                    } else if (fileClipType.startsWith("text/")) {
                        if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                            CharSequence resultText = intent.getClipData().getItemAt(0).getText();
                            if (resultText == null) {
                                // Shared as a content URI: read the text from it
                                Uri sharedUri = intent.getClipData().getItemAt(0).getUri();
                                StringBuilder resultBuilder = new StringBuilder();
                                InputStream inputStream = getContentResolver().openInputStream(sharedUri);
                                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                                    String line = null;
                                    boolean isFirstLine = true;
                                    while ((line = reader.readLine()) != null) {
                                        // Lines after the first are joined with "\n"; for example
                                        // "a", "b" becomes "a\nb".
                                        if (isFirstLine) {
                                            resultBuilder.append(line);
                                            isFirstLine = false;
                                            continue;
                                        } else {
                                            resultBuilder.append("\n");
                                        }
                                        resultBuilder.append(line);
                                    }
                                }
                                resultText = resultBuilder.toString();
                            }
                            if (resultText != null) {
                                // The text is not shown while a QR dialog fragment is present, but
                                // the intent still counts as handled.
                                if (getSupportFragmentManager().findFragmentByTag(QrDialogFragment.TAG) == null) {
                                    captureController.showTextResult(resultText.toString());
                                }
                                return true;
                            }
                        }
                    }
                }
            } catch (Throwable t) {

            }
        }
        return false;
    }

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Called from onFragmentViewCreated for the result screen, handing its container to
	 * featureManager.
	 */
	public void decorateResultView(ViewGroup parent) {
		featureManager.onAdContainerCreated(parent);
		featureManager.onAdContainerChanged(parent);
	}

	@Override
	public void onFragmentDisplayed(ViewGroup root, final String tag) {
		// Result and settings screens each notify a different helper when their root view is
		// displayed.
		if ("MainResultFragment".equals(tag)) {
			featureManager.onAdLoaded();
			featureManager.onActivityStart(BarcodeCaptureActivity.this);
		}else if (PrefsFragment.TAG.equals(tag)) {
			scanHelper.refresh();
		}
	}

	// Results are accepted only once the cooldown since re-enabling capture has passed
	public boolean canScan() {
		// For example, with lastEnableTime 10,000 and now 12,500 the gap is 2,500 ms, below 3,000,
		// so the result is dropped; at 13,000 or later it is accepted.
		return captureEnabled && (forceCapture || System.currentTimeMillis() - lastEnableTime >= scanCooldownMs);
	}

    public void startCamera() {
		int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		// Below API 23 the permission is granted at install, so the check is skipped there.
		// Request code 8 marks the vision path for onRequestPermissionsResult and onResume.
		if (rc != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestCameraPermission(8);
			onCameraUnavailable();
			return;
		} else {
			featureManager.onRateCancelled(this);
			// Uses a no-op callback because nothing waits for the scanner here.
			startMobileVision(fragment -> ignoreFragment(fragment));
		}
	}

	public boolean hasActiveSession() {
		return featureManager != null && featureManager.isRateShown();
	}

	/**
	 * Rebuilds the settings screen in place, for example after a theme or tint change, then
	 * re-tints the navigation and bulk-scan icons.
	 */
	public void reloadSettingsFragment() {
        linkHandled = false;
        ScanUiHelper.applyNavTint(toolbarController, this);
		PrefsFragment headerFragment = (PrefsFragment) getSupportFragmentManager().findFragmentByTag(PrefsFragment.TAG);
		try {
			// An old settings fragment that is detached gets a remove transaction; a fresh
			// instance then replaces the container under currentTag.
			if (headerFragment != null && !headerFragment.isAdded())
				getSupportFragmentManager().beginTransaction().remove(headerFragment).commit();
			headerFragment = new PrefsFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The new fragment is tagged with currentTag rather than PrefsFragment.TAG.
			ft.replace(R.id.camera_content, headerFragment, currentTag);
			ft.commit();
		} catch (IllegalStateException e) {
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.camera_content, headerFragment, currentTag);
				ft.commitAllowingStateLoss();
			} catch (Throwable t) {

			}
		}
        toolbarController.tintBulkScanIcon(this);
		ImageView batch_color_arrow = findViewById(R.id.batch_color_arrow);
		ImageViewCompat.setImageTintList(batch_color_arrow, ColorStateList.valueOf(ViewHelper.resolveColor(this, com.google.android.material.R.attr.colorAccent)));
		// Tracking is updated directly instead of through showFragment, so the old settings
		// instance is not pushed onto the back stack.
		currentFragment = headerFragment;
		previousTag = currentTag;
	}

	private void requestCameraPermission(final int requestCode) {
		final String[] permissions = new String[]{Manifest.permission.CAMERA};
		// When no rationale is needed, meaning a first request or a permanent denial, the system
		// request is made directly; otherwise the explanation dialog comes first.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(this, permissions, requestCode);
			return;
		}
		showPermissionDialog(requestCode);
	}

	/**
	 * OK either asks again with the same code or, when the system would not show a rationale,
	 * opens app settings and sets the flag for that code so that onResume rechecks on return.
	 * Cancel finishes the activity. The dialog cannot be dismissed without a choice.
	 */
	public void showPermissionDialog(int requestCode) {
        final int rq = requestCode;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (ActivityCompat.shouldShowRequestPermissionRationale(BarcodeCaptureActivity.this, Manifest.permission.CAMERA)) {
                    final String[] permissions = new String[]{Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, permissions, rq);
                } else {
                    app.barcode.ResultFragment.openAppSettings(BarcodeCaptureActivity.this);
                    // Only codes 4 and 8 set a flag; any other code just opens settings.
                    if (rq == 4) {
                        zxingPermissionGranted = true;
                    } else if (rq == 8) {
                        visionPermissionGranted = true;
                    }
                }
            }
        };
        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        };

        AlertDialog permDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_pop_up_title)
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.button_cancel, listener2)
                .setCancelable(false)
				.create();
        permDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		featureManager.onAdResumed();
		eventTracker.resume();
        if (scanHelper != null) {
            scanHelper.refresh();
        }
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		if (hasPermission) {

			// Each flag is consumed once: the matching scanner starts and the flag is cleared, so
			// later resumes do not restart it.
			if (zxingPermissionGranted) {
				Analytics.getInstance().logEvent("load_zxing");
				prepareScanner();
				startZxingScanner();
				zxingPermissionGranted = false;
				featureManager.onRateCancelled(this);
			} else if (visionPermissionGranted) {
				Analytics.getInstance().logEvent("load_mobilevision");
				prepareScanner();
				startMobileVision(new FragmentCallback() {
					@Override
					public void onFragmentReady(ScanFragment fragment) {

					}
				});
				visionPermissionGranted = false;
				featureManager.onRateCancelled(this);
			}
		} else if (visionPermissionGranted || zxingPermissionGranted) {
			showPermissionDialog(visionPermissionGranted ? 8 : 4);
		}
		featureManager.onHostActivityReady(this);
	}

	public void prepareScanner() {

	}

	/**
	 * The scanner is the root screen, so the back stack and the tracked current fragment are
	 * cleared before it is shown.
	 */
	public CodeScanFragment startZxingScanner() {
        fragmentsByTag.clear();
        tagStack.clear();
        currentFragment = null;
        previousTag = null;
		final CodeScanFragment fragment = CodeScanFragment.create();
		fragment.scanListener = scanCallback = new CodeScanFragment.CodeScanListener() {

            @Override
			public void onCodeScanned(int type, Result result, Bitmap previewBitmap) {
                // Frames arriving before the cooldown ends, or while capture is disabled, are
                // dropped without building a result.
                if (!canScan()) {
                    return;
                }
				// Metadata is copied into an EnumMap only when the result has some; otherwise the
				// HistoryItem gets null.
				Map<ResultMetadataType, Object> metaData = null;
				// A failure while copying the metadata drops the metadata instead of the scan.
				try {
					if (result.getResultMetadata() != null && result.getResultMetadata().size() > 0) {
						metaData = new EnumMap<>(ResultMetadataType.class);
						for (Map.Entry<ResultMetadataType, Object> entry : result.getResultMetadata().entrySet()) {
							metaData.put(entry.getKey(), entry.getValue());
						}
					}
				} catch (Throwable e) {

				}
				String resultText = ResultText.fromZxingResult(result);
				HistoryItem resultEntity = new HistoryItem(resultText, null, CodeScanFragment.getFormatFor(result), metaData);
				// In bulk mode every code is posted to ScanManager, and the scanner gets
				// setDelay(5L) before the next decode.
				if (BarcodeCaptureActivity.this.bulkMode) {
					Analytics.getInstance().logEvent("bulk_scan");
					captureController.postBulkResult(scanHelper, resultEntity, resultText, currentTag, fragment);
					fragment.setDelay(5L);
				} else {
					boolean consumed = false;
                    // With auto-load on, the first code that parses as a URI is opened in a
                    // browser instead of a result screen, and linkHandled then blocks further
                    // scans.
                    if (isAutoLoadLinkEnabled() && !BarcodeCaptureActivity.this.linkHandled) {
						ResultDisplayable display = Bundles.create(BarcodeCaptureActivity.this, resultEntity);
						if (display.getType() == ParsedResultType.URI) {
							BarcodeCaptureActivity.this.openLink(resultEntity, display);
                            BarcodeCaptureActivity.this.linkHandled = true;
                            consumed = true;
						}
					}
					if (!consumed) {
						Fragment existingFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
						// A result screen is created only if no link was handled and no result
						// fragment is already added, so frames decoded while it opens do not stack
						// duplicates.
						if (!BarcodeCaptureActivity.this.linkHandled && (existingFragment == null || !existingFragment.isAdded())) {
							scanHelper.perform(prefs, BarcodeCaptureActivity.this);
							ResultFragment resultFragment = ResultFragment.newInstance(resultEntity, previewBitmap, false, false, System.currentTimeMillis(), -1);
                            if (resultFragment != null) {
                                BarcodeCaptureActivity.this.linkHandled = true;
                                showFragment(resultFragment, "MainResultFragment", true, false);
                            }
                        }
                    }
                }
            }

        };
        showFragment(fragment, CodeScanFragment.TAG, false, false);
		return fragment;
	}

	/**
	 * Returns null when permission is still being requested; the vision fallback passes that null
	 * on to its callback.
	 */
	public CodeScanFragment ensureZxingScanner() {
		int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (rc != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestCameraPermission(4);
			onCameraUnavailable();
			return null;
		} else {
			featureManager.onRateCancelled(BarcodeCaptureActivity.this);
			return startZxingScanner();
		}
	}

	public void onCameraUnavailable() {

	}

	/**
	 * The scanner's state listener decides which fragment the callback receives, so callers such
	 * as withScanner get their scanner only once scanning starts or fails.
	 */
	public void startMobileVision(FragmentCallback fragmentCallback) {
        fragmentsByTag.clear();
        tagStack.clear();
        currentFragment = null;
        previousTag = null;
		final ScanFragment fragment = createScanner();
        cameraStarted = true;
		fragment.barcodeCallback = barcodeCallback = new BarcodeCallback() {
			@Override
			public boolean onBarcodeFound(Barcode result, Bitmap previewBitmap, long timestamp) {
                if (!canScan()) {
                    return false;
                }
				String resultText = ResultText.toText(result);
				HistoryItem resultEntity = new HistoryItem(resultText, result.getRawBytes(), ScanManager.toFormat(result), null);
				if (BarcodeCaptureActivity.this.bulkMode) {
					Analytics.getInstance().logEvent("bulk_scan");
					captureController.postBulkResult(scanHelper, resultEntity, resultText, currentTag, fragment);
                } else {
                    boolean consumed = false;
					if (isAutoLoadLinkEnabled() && !BarcodeCaptureActivity.this.linkHandled) {
						ResultDisplayable display = Bundles.create(BarcodeCaptureActivity.this, resultEntity);
						if (display.getType() == ParsedResultType.URI) {
							BarcodeCaptureActivity.this.openLink(resultEntity, display);
							BarcodeCaptureActivity.this.linkHandled = true;
                            consumed = true;
                        }
                    }
                    if (!consumed) {
                        ResultFragment existingFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
                        if (!BarcodeCaptureActivity.this.linkHandled && (existingFragment == null || !existingFragment.isAdded())) {
                            scanHelper.perform(prefs, BarcodeCaptureActivity.this);
                            ResultFragment resultFragment = ResultFragment.newInstance(resultEntity, previewBitmap, false, false, timestamp, -1);
                            if (resultFragment != null) {
                                linkHandled = true;
                                showFragment(resultFragment, "MainResultFragment", true, false);
                                return true;
                            }
                        }
                    }
                }
                return false;
			}
        };
		if (ScanResultTag.isEnabled()) {
			fragment.frameCallback = frameCallback;
		}
		fragment.stateListener = new ScanStateListener() {
			@Override
			public void onScanStateChanged(boolean scanning) {
				// Not scanning means the vision scanner could not run, so control moves to the
				// ZXing scanner, which replaces it in the same container.
				if (!scanning) {
					// Fall back to the ZXing scanner
					fragmentCallback.onFragmentReady(ensureZxingScanner());
					BarcodeCaptureActivity.this.cameraStarted = false;
                } else {
					fragmentCallback.onFragmentReady(fragment);
				}
			}
		};
		showFragment(fragment, ScanResultTag.getTag(), false, false);
	}

	/**
	 * Frames reach only a result fragment that is both added and attached.
	 */
	private void deliverResult(Barcode result, Bitmap previewBitmap, long timestamp) {
		if (ScanResultTag.isEnabled()) {
			ResultFragment resultFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
			if (resultFragment != null && resultFragment.isAdded() && !resultFragment.isDetached()) {
				resultFragment.deliverResult(result, previewBitmap, timestamp);
			}
		}
	}

	private static void ignoreFragment(ScanFragment fragment) {
	}

	ScanFragment createScanner() {
		return CaptureFragment.create();
	}

	public void switchCamera() {
		Analytics.getInstance().logEvent("switch_camera");
		withScanner(new FragmentCallback() {
			@Override
			public void onFragmentReady(ScanFragment fragment) {
				if (fragment.isAdded()) {
					fragment.switchCamera();
				}
			}
		});
	}

	public void toggleTorch(final ValueCallback<Boolean> callback) {
		Analytics.getInstance().logEvent("toggle_torch");
		withScanner(new FragmentCallback() {
			@Override
			public void onFragmentReady(ScanFragment fragment) {
				if (fragment != null && fragment.isAdded()) {
					callback.accept(fragment.toggleTorch());
				}
			}
		});
	}

	/**
	 * With no scanner present, one is started and the callback runs later from its state listener;
	 * otherwise the callback runs at once on the existing scanner.
	 */
	void withScanner(FragmentCallback runnable) {
		ScanFragment fragment = getCurrentScanner();
		if (fragment == null) {
			startMobileVision(runnable);
		}
		if (fragment != null) {
			runnable.onFragmentReady(fragment);
		}
	}

	/**
	 * Prefers the vision scanner's tag and only then looks for the ZXing one.
	 */
	public ScanFragment getCurrentScanner() {
		CaptureFragment captureFragment = (CaptureFragment) getSupportFragmentManager().findFragmentByTag(ScanResultTag.getTag());
		return (captureFragment != null ? captureFragment : (CodeScanFragment) getSupportFragmentManager().findFragmentByTag(CodeScanFragment.TAG));
	}

    public void runWhenReady(Runnable r) {
        if (featureManager != null) {
            featureManager.loadAd(this, r);
        }
    }

	public boolean isAutoLoadLinkEnabled() {
		// Auto-opening links is off unless the user enabled it.
		return prefs.getBoolean("g_preferences_auto_load_link", false);
	}

	public HistoryFragment showBatchFragment(long batchId, long batchTS, int size, boolean favorites) {
		HistoryFragment fragment = (HistoryFragment) this.getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
		// The existing history fragment is reused only if it is added and shows the same list,
		// meaning the same favorites flag and the same bulkId; otherwise a new one is pushed onto
		// the stack.
		if (fragment == null || !fragment.isAdded() || fragment.favoritesMode != favorites || (fragment.bulkId != (batchId))) {
			fragment = HistoryFragment.newInstance(batchId, batchTS, size, favorites);
			// Favorites take precedence, then any batchId of 0 or more selects the batch tag; for
			// example batchId -1 without favorites gives the plain history tag.
			String tag = favorites ? HistoryFragment.TAG_FAVORITES : batchId >= 0 ? HistoryFragment.TAG_BATCH : HistoryFragment.TAG;
			showFragment(fragment, tag, true, false);
		}
		return fragment;
	}

	void updateToolbarTitle(String title, boolean transparentBar) {
        if (toolbarController != null) {
            toolbarController.setToolbarTitle(title, transparentBar);
        }
	}

	public void openGallery() {
		captureController.openGallery();
	}

	public void setPendingUris(ArrayList<Uri> uris) {
		if (captureController != null) {
            captureController.selectedUris = uris;
		}
	}

	/**
	 * Returns to the scanner as the new root. If the scanner is already added nothing changes;
	 * otherwise it is shown with the stack cleared.
	 */
	public void showHomeFragment() {
        linkHandled = false;
		withScanner(new FragmentCallback() {
			@Override
			public void onFragmentReady(ScanFragment fragment) {
				if (fragment.isAdded())
					return;
				showFragment(fragment, fragment.getFragmentTag(), false, true);
				try {
					getSupportFragmentManager().beginTransaction().commit();
				} catch (Throwable t) {
					try {
						getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();
					} catch (Throwable ex) {
					}
				}
			}
		});
	}

	public void showSettingsFragment(boolean reset) {
        linkHandled = false;
        FragmentManager fm = this.getSupportFragmentManager();
		String reuseTag = PrefsFragment.TAG;
		PrefsFragment reuse = (PrefsFragment) fm.findFragmentByTag(reuseTag);
		// With reset, an existing settings fragment is removed so that a fresh one is pushed
		// instead of being reused.
		if (reuse != null && reset) {
			getSupportFragmentManager().beginTransaction().remove(reuse).commit();
			reuse = null;
		}
		if (reuse == null || !reuse.isAdded()) {
			PrefsFragment prefs = new PrefsFragment();
			showFragment(prefs, reuseTag, true, false);
		}
	}

	public void showContextMenu(View view) {
		// The overflow menu goes to whichever screen currentTag names; all three QR tags resolve
		// to the fragment registered under QrDialogFragment.TAG.
		String tag = currentTag;
		if (HistoryFragment.TAG.equals(tag) || HistoryFragment.TAG_FAVORITES.equals(tag) || HistoryFragment.TAG_BATCH.equals(tag)) {
			HistoryFragment newFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag(tag);
			if (newFragment != null && !newFragment.isDetached()) {
				newFragment.showOptionsMenu(view);
			}
		} else if (QrDialogFragment.TAG.equals(tag) || QrDialogFragment.PREV_STATE_KEY.equals(tag) || QrDialogFragment.MY_QR_KEY.equals(tag)) {
			QrDialogFragment newFragment = (QrDialogFragment) getSupportFragmentManager().findFragmentByTag(QrDialogFragment.TAG);
			if (newFragment != null && !newFragment.isDetached()) {
				newFragment.showPopupMenu(view);
			}
		} else if ("MainResultFragment".equals(tag)) {
			ResultFragment newFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
			if (newFragment != null && !newFragment.isDetached()) {
				newFragment.showExportMenu(view);
			}
		}
	}

    /**
     * Before replacing the container, pushes the screen being left when addToStack is set. For
     * example, scanner then history then result gives the stack [scanner, history]; showing
     * history again from the result removes the stale history entry and pushes the result, giving
     * [scanner, result].
     */
    public void showFragment(Fragment fragment, final String tag, boolean addToStack, boolean clearStack) {
        if (clearStack) {
            tagStack.clear();
            fragmentsByTag.clear();
        }
        if (currentFragment != null && addToStack) {
            if (fragmentsByTag.containsKey(tag)) {
                tagStack.remove(tag);
                fragmentsByTag.remove(tag);
            }
            if (fragmentsByTag.containsKey(previousTag)) {
                tagStack.remove(previousTag);
                fragmentsByTag.remove(previousTag);
            }
            tagStack.add(previousTag);
            fragmentsByTag.put(previousTag, currentFragment);
        }
        // commit throws IllegalStateException once the activity state has been saved; the retry
        // with commitAllowingStateLoss accepts that the change may be lost on restore.
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.camera_content, fragment, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.camera_content, fragment, tag);
                ft.commitAllowingStateLoss();
            } catch (Throwable t) {

            }
        }
        // Tracking is updated even when both commits failed.
        currentFragment = fragment;
        previousTag = tag;
    }

	@Override
	public void onFragmentChanged(Fragment fragment, boolean canUndo, String tag) {
		// Fragments call this when they become visible; it is the only writer of currentTag.
		currentTag = tag;
        if (toolbarController != null) {
            toolbarController.configureForScreen(tag, this);
			toolbarController.setContextMenuVisible(false);
		}

		// Leaving both scanner screens ends any bulk session in ScanManager.
		if (!ScanResultTag.getTag().equals(tag) && !CodeScanFragment.TAG.equals(tag)) {
			captureController.resetBulk();
		}
		if (ScanResultTag.getTag().equals(tag) || CodeScanFragment.TAG.equals(tag)) {
            if (toolbarController != null) {
                final boolean storedVisible = prefs.getBoolean("g_preferences_bulk_mode", false);
                final boolean currentVisible = toolbarController.isBulkScanVisible();
				// When the toolbar's bulk icon disagrees with the stored bulk preference, bulk
				// mode is switched off and the toolbar and scanner are resynced to it.
				if (currentVisible != storedVisible) {
					bulkMode = false;
                    toolbarController.setBulkScanState(prefs.getBoolean("g_preferences_bulk_mode", false), bulkMode);
					ScanFragment scanner = getCurrentScanner();
					if (scanner != null) {
						scanner.setBulkMode(bulkMode);
					}
				}
			}
			// Back on a scanner, scans are accepted again.
			linkHandled = false;
            if (toolbarController != null) {
                toolbarController.setBackMode(false);
			}
			featureManager.onRateDialogShown();
			featureManager.onAdClosed();
			featureManager.setAdVisible(true);
			updateToolbarTitle("", true);
		} else if (HistoryFragment.TAG.equals(tag) || HistoryFragment.TAG_FAVORITES.equals(tag) || HistoryFragment.TAG_BATCH.equals(tag) || 
		BarcodeTypeFragment.TAG.equals(tag) || QrDialogFragment.TAG.equals(tag) ||
				QrDialogFragment.PREV_STATE_KEY.equals(tag) || QrDialogFragment.MY_QR_KEY.equals(tag)) {
            if (toolbarController != null) {
                toolbarController.setBackMode(true);
			}
			featureManager.onAdOpened();
			featureManager.onAdPaused();
			featureManager.setAdVisible(true);
			String title = null;
			if (HistoryFragment.TAG_BATCH.equals(tag) && ((HistoryFragment) fragment).bulkId >= 0) {
				title = getResources().getString(R.string.batch_scan_his_title, ((HistoryFragment) fragment).bulkCount);
			} else {
				// Every tag except plain history and favorites ends at drawer_entry_create.
				title = getResources().getString(HistoryFragment.TAG.equals(tag) ? R.string.screen_title_history :
						HistoryFragment.TAG_FAVORITES.equals(tag) ? R.string.drawer_entry_favorites :
								BarcodeTypeFragment.TAG.equals(tag) ? R.string.drawer_entry_create :
										QrDialogFragment.TAG.equals(tag) ? R.string.drawer_entry_create :
												R.string.drawer_entry_create);
			}
			updateToolbarTitle(title, false);
			if (HistoryFragment.TAG.equals(tag) || QrDialogFragment.PREV_STATE_KEY.equals(tag) || HistoryFragment.TAG_FAVORITES.equals(tag) || HistoryFragment.TAG_BATCH.equals(tag)) {
                if (toolbarController != null) {
                    toolbarController.setContextMenuVisible(true);
                }
            }
		} else if (PrefsFragment.TAG.equals(tag)) {
            if (toolbarController != null) {
                toolbarController.setBackMode(true);
            }
			featureManager.onAdOpened();
			featureManager.onAdPaused();
			featureManager.setAdVisible(true);
			updateToolbarTitle(getResources().getString(R.string.prefs_screen_title), false);
		} else if ("MainResultFragment".equals(tag)) {
			featureManager.setAdVisible(true);
			featureManager.onAdOpened();
			featureManager.onAdPaused();
			updateToolbarTitle(getResources().getString(R.string.drawer_entry_scan), false);
            if (toolbarController != null) {
                toolbarController.setBackMode(true);
				toolbarController.setContextMenuVisible(true);
			}
		}
		// Runs only right after the result screen is left, for example on back from a result. If
		// the rating prompt with code 2 is shown, interstitialShown is set; otherwise canShowRate
		// is called when no prompt was shown last time, and the flag is reset.
		if ("MainResultFragment".equals(lastTag) && AppConfig.getInstance().isRateEnabled()
				&& featureManager.checkAndShowRate(BarcodeCaptureActivity.this, 2)) {
			if (!interstitialShown) {
				interstitialShown = true;
			}
		} else {
			if (!interstitialShown && "MainResultFragment".equals(lastTag))
				featureManager.canShowRate(BarcodeCaptureActivity.this);
			if (interstitialShown) {
				interstitialShown = false;
			}
		}
		// Updated last so that the next call sees this screen as the one being left.
		lastTag = tag;
	}

	/**
	 * Opens a saved history item; like a fresh scan, it shows a result screen only when none is
	 * added. It passes no preview bitmap and uses the item's own timestamp.
	 */
	public void showResult(HistoryItem history, boolean favoritesOnly, int historyId) {
        linkHandled = false;
		final Fragment existingFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
		if (existingFragment == null || !existingFragment.isAdded()) {
			ResultFragment resultFragment = ResultFragment.newInstance(history, null, true, favoritesOnly, history.getTimestamp(), historyId);
			if (resultFragment != null) {
				showFragment(resultFragment, "MainResultFragment", true, false);
			}
		}

	}

	@Override
	protected void onPause() {
		scanHelper.close();
		featureManager.onAdPaused();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		featureManager.dismiss();
		eventTracker.release();
		super.onDestroy();
	}

	public void showCreateScreen(boolean myContact) {
		captureController.showCreateScreen(myContact);
	}

	@Override
	public void onTypeSelected(int typeId, int historyId, boolean favoritesOnly) {
		captureController.showDialogFragment(typeId, historyId, favoritesOnly);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
        // onCreate reads back only the "tag" entry.
        outState.putStringArrayList("tags", tagStack);
		outState.putString("tag", currentTag);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A granted code 4 or 8 only sets a flag, which onResume, run after the permission dialog
		// closes, acts on. Denial, including an empty grantResults from a cancelled request, shows
		// the explanation dialog again. Other codes belong to ScanManager.
		if (requestCode == 4) {
			if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Analytics.getInstance().logEvent("permission",
						"type", "zxing_camera",
						"action", "granted");
				zxingPermissionGranted = true;
				return;
			}
			Analytics.getInstance().logEvent("permission",
					"type", "zxing_camera",
					"action", "denied");
		} else if (requestCode == 8) {
			if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Analytics.getInstance().logEvent("permission",
						"type", "vision_camera",
						"action", "granted");
				visionPermissionGranted = true;
				return;
			} else {
				Analytics.getInstance().logEvent("permission",
						"type", "vision_camera",
						"action", "denied");
			}
		}else {
            captureController.onRequestPermissionsResult(this, requestCode, grantResults);
            return;
		}
		showPermissionDialog(requestCode);
	}


	@Override
	public void onActivityResult(int reqCode, int rspCode, Intent data) {
		super.onActivityResult(reqCode, rspCode, data);
        captureController.onActivityResult(reqCode, rspCode, data);
    }

	@Override
	public int getAdHeight() {
		return featureManager.getAdHeight();
	}

	@Override
	public void setToolbarVisible(boolean visible) {
		featureManager.setAdVisible(visible);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the drawer is open, or when it closes a created code's view.
		if (toolbarController != null && toolbarController.isDrawerOpen()) {
			return;
		}
		if (captureController.dismissDialogResult()) {
			return;
		}
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentTag);
		if (currentFragment != null && !currentFragment.isDetached() && currentFragment instanceof HistoryFragment
				&& ((HistoryFragment) currentFragment).selectAllItems()) {
				return;
		}
        if (fragmentsByTag.size() > 0) {
            // Pops the newest tag and shows its fragment without pushing, so the stack shrinks by
            // one.
            String prevTag = tagStack.remove(tagStack.size() - 1);
            Fragment prevFragment = fragmentsByTag.remove(prevTag);
            if (prevFragment != null) {
                showFragment(prevFragment, prevTag, false, false);
            }
        } else {
            linkHandled = false;
            // At the root, a shown rating prompt with code 1 consumes back and disables capture
            // until onRatingSubmitted re-enables it.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                featureManager.onAdPaused();
                if (featureManager.checkAndShowRate(BarcodeCaptureActivity.this, 1)) {
                    captureEnabled = false;
                    return;
                }
            }
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                try {
                    withScanner(new FragmentCallback() {
                        @Override
                        public void onFragmentReady(ScanFragment fragment) {
                            if (fragment.isAdded()) {
                                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                        }
                    });
                    super.onBackPressed();
                } catch (Throwable t) {

                }
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's home button acts exactly like system back.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
    }

	/**
	 * The toolbar's extra action only does something on history screens, where it opens the clear
	 * dialog.
	 */
	public void onExtraAction(View v) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentByTag(currentTag);
        if (currentFragment != null && !currentFragment.isDetached()) {
            if (currentFragment instanceof HistoryFragment) {
                ((HistoryFragment) currentFragment).showClearDialog(v);
			}
		}
	}

	/**
	 * Opens a URI result either in Custom Tabs or an external app, then saves it to history; the
	 * save is skipped if launching throws.
	 */
	public void openLink(HistoryItem rawResult, ResultDisplayable resultDisplayable) {
		if (resultDisplayable == null) return;
		final CharSequence uri = resultDisplayable.getUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
		try {
			// The stored choice decides between Custom Tabs and an external app; without one, the
			// AppConfig default is used.
			boolean custom = prefs.getBoolean("g_preferences_open_internal_browser", AppConfig.getInstance().isInternalBrowserDefault());
            if (custom) {
                CustomTabsIntent customTabsIntent = ScanUiHelper.buildCustomTabsIntent(this);
                customTabsIntent.launchUrl(this, Uri.parse(uri.toString()));
			} else {
				// Opens the external app as its own document task instead of inside this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				startActivity(intent);
			}
			// A new HistoryDatabase is created for each opened link and flushed right after the
			// insert.
			HistoryDatabase database = new HistoryDatabase(getApplicationContext(), false);
			database.insert(this, rawResult, resultDisplayable);
			database.flush();
		} catch (SecurityException | ActivityNotFoundException e) {
			// No browser will exist
			ResultDisplayable.launchFallback(this, intent, uri.toString());
		} catch (Throwable e) {

		}

	}

	@Override
	public void onFragmentViewCreated(View view, ViewGroup container, String tag) {
		// Only the result screen's container is handed to featureManager.
		if ("MainResultFragment".equals(tag)) {
			decorateResultView(container);
		}
	}

    @Override
    public Toolbar getToolbar() {
        // Null until ScanUiHelper.setupUi in onCreate has built the toolbar controller.
        return toolbarController != null ? toolbarController.getToolbar() : null;
	}

    @Override
	public void onRatingSubmitted(float rating, boolean notNow, int code) {
		// Re-enables capture without restamping lastEnableTime, so the cooldown is still measured
		// from the earlier enable.
		captureEnabled = true;
		featureManager.submitRating(this, !notNow,  rating,code);
	}
}
