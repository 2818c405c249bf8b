/*
 * Runs a dialog in which the user fills in a barcode of a chosen type and then sees the generated
 * code, swapping between an encoder child fragment and a result child fragment inside one dialog.
 * onCreate turns the arguments into typeIndex, the history id and flags, and may prepare
 * pendingArgs from a stored history item or from supplied text. onCreateDialog calls createView,
 * which shows a pending result, the saved contact, or the encoder. showResult, hideResult and
 * dismissResult move between the two panes and keep the button row in step through updateButtons.
 * A global layout listener hides the toolbar and bottom padding while the soft keyboard is open,
 * and onDestroyView reports to resultListener whether the first and second history items differ in
 * text.
 */
package app.barcode;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import qr.code.scanner.qr.code.reader.R;

import encoder.Dismissable;
import encoder.EncoderFactory;
import encoder.EncoderFragment;

import com.google.zxing.BarcodeFormat;
import model.HistoryItem;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

import util.Bundles;

import database.HistoryDatabase;

import app.prefs.Analytics;
import common.FragmentHost;
import common.HistoryListener;
import common.ViewHelper;

import scan.ScanFormat;

/**
 * onResult stores the item it receives as secondCode, which onDestroyView compares with firstCode
 * loaded in onCreate.
 */
public class QrDialogFragment extends DialogFragment implements HistoryListener<HistoryItem> {
    public final static String TAG = QrDialogFragment.class.getName();
    public final static String PREV_STATE_KEY = QrDialogFragment.class.getName() + "prev";
    public final static String MY_QR_KEY = QrDialogFragment.class.getName() + "my_qr";
    View contentView;
    public HistoryListener<Boolean> resultListener;

    /**
     * Index into the BarcodeFormats label list; values past its end are custom formats (see
     * getIndex), 0 marks the empty type, 10 the contact type, and -1 asks onCreate to load the
     * type from the history record.
     */
    int typeIndex;
    int topMenuColor;
    /**
     * -1 means no stored record; both delete paths reset it and the matching argument to -1.
     */
    int historyId = -1;
    ViewGroup encodeContainer,  resultContainer;
    /**
     * Either a result bundle waiting to be shown or arguments for the next encoder;
     * showEncoderFragment consumes it and clears it, while showResult sets it.
     */
    Bundle pendingArgs = null;
    boolean isCustomType = false, favOnly = false;
    TextView titleText;
    ImageView iconView;
    Button encodeButton, cancelButton, okButton, saveButton, shareButton;
    String randomText = null;
    EncoderFragment encoderFragment;
    ResultFragment resultFragment;
    boolean isContactType = false, isEmptyType = false, showSaveMenu;
    int bottomPadding;
    AddressBookParsedResult contactData;
    ToolbarHost hostListener;
    Toolbar toolbar;
    View rootView;
    /**
     * True while the result pane is meant to be up, so createView can rebuild that result from
     * pendingArgs and onResume can re-run onResultShown.
     */
    boolean pendingResult = false;
    /**
     * firstCode comes from the history record in onCreate, secondCode from onResult; onDestroyView
     * compares their texts.
     */
    HistoryItem firstCode = null, secondCode = null;

    public static QrDialogFragment newInstance(FragmentActivity activity, int index,
                                               int topMenuColor, int historyId, boolean favOnly,
                                               String random_text, HistoryListener<Boolean> listener) {
        // The arguments use the same keys that onCreate reads back; the listener is set on the
        // instance rather than in the bundle, and the dialog is shown here with TAG.
        QrDialogFragment instance = new QrDialogFragment();
        Bundle args = new Bundle();
        args.putInt("generate_index", index);
        args.putInt("topmenucolor", topMenuColor);
        args.putInt("insert_data", historyId);
        args.putBoolean("fav_only", favOnly);
        // Only stored when present, so onCreate's containsKey check tells supplied text apart from
        // none.
        if (random_text != null) {
            args.putString("random_text", random_text);
        }
        instance.setArguments(args);
        instance.resultListener = listener;
        instance.show(activity.getSupportFragmentManager(), TAG);
        return null;
    }

    /**
     * Maps each ScanFormat to the ZXing BarcodeFormat of the same name; any value without a case
     * falls back to QR_CODE.
     */
    public static BarcodeFormat convertFormat(ScanFormat zxingFormat) {
        switch (zxingFormat) {
            case AZTEC:
                return BarcodeFormat.AZTEC;
            case CODABAR:
                return BarcodeFormat.CODABAR;
            case CODE_39:
                return BarcodeFormat.CODE_39;
            case CODE_93:
                return BarcodeFormat.CODE_93;
            case CODE_128:
                return BarcodeFormat.CODE_128;
            case DATA_MATRIX:
                return BarcodeFormat.DATA_MATRIX;
            case EAN_8:
                return BarcodeFormat.EAN_8;
            case EAN_13:
                return BarcodeFormat.EAN_13;
            case ITF:
                return BarcodeFormat.ITF;
            case MAXICODE:
                return BarcodeFormat.MAXICODE;
            case QR_CODE:
                return BarcodeFormat.QR_CODE;
            case RSS_14:
                return BarcodeFormat.RSS_14;
            case RSS_EXPANDED:
                return BarcodeFormat.RSS_EXPANDED;
            case UPC_A:
                return BarcodeFormat.UPC_A;
            case UPC_E:
                return BarcodeFormat.UPC_E;
            case PDF_417:
                return BarcodeFormat.PDF_417;
            case UPC_EAN_EXTENSION:
                return BarcodeFormat.UPC_EAN_EXTENSION;

            default:
                return BarcodeFormat.QR_CODE;
        }
    }

    void showEncoderFragment(View view) {
        // Custom types use encoder 11 and get their format name as an argument; built-in types use
        // getIndex directly. For example, with 12 labels, typeIndex 14 is custom, so encoder 11
        // gets the FORMAT string of formats[2].
        encoderFragment = new EncoderFactory()
                .create(isCustomType ? 11 : getIndex());
        // A pending bundle takes priority over the custom-format argument and is handed over once,
        // then cleared.
        if (pendingArgs != null) {
            encoderFragment.setArguments(pendingArgs);
            pendingArgs = null;
        } else if (isCustomType) {
            Bundle args = new Bundle();
            args.putString(Bundles.FORMAT,
                    BarcodeFormats.formats[getIndex()].toString());
            encoderFragment.setArguments(args);
        }

        // Nothing is committed unless the given view actually holds the encoder container.
        if (null != encoderFragment && view.findViewById(R.id.encoder_container) != null) {
            // commit throws once the fragment state has been saved, so the same replace is retried
            // with commitAllowingStateLoss; if that also fails, the encoder pane stays empty.
            try {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.encoder_container, encoderFragment)
                        .commit();
            } catch (Throwable e) {
                try {
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.encoder_container, encoderFragment)
                            .commitAllowingStateLoss();
                } catch (Throwable ignored) {
                }
            }
        }
        // Back in encoder mode: cancel and encode are shown, the result buttons hidden.
        updateButtons(false);
    }


    /**
     * Turns the saved contact into a result bundle under the Bundles keys, keeping only the first
     * name and wrapping a non-empty organization and job title in one-element arrays. It then
     * shows that bundle as a result marked with ENCODE_TYPE CONTACT_TYPE.
     */
    void showContact() {
        if (contactData != null) {
            Bundle bundle = new Bundle();
            if (contactData.getNames() != null) {
                bundle.putString(
                        Bundles.NAME,
                        contactData.getNames() != null &&
                                contactData.getNames().length > 0
                                ?
                                contactData.getNames()[0] :
                                "");
            }
            if (contactData.getPhoneNumbers() != null) {
                bundle.putStringArray(Bundles.PHONES,
                        contactData.getPhoneNumbers());
            }
            if (contactData.getOrg() != null && !"".equals(contactData.getOrg())) {
                bundle.putStringArray(Bundles.ORGANIZATION,
                        new String[]{contactData.getOrg()});
            }
            if (contactData.getEmails() != null) {
                bundle.putStringArray(Bundles.EMAILS,
                        contactData.getEmails());
            }
            if (contactData.getAddresses() != null) {
                bundle.putStringArray(Bundles.ADDRESSES,
                        contactData.getAddresses());
            }
            if (contactData.getURLs() != null) {
                bundle.putStringArray(Bundles.URLS,
                        contactData.getURLs());
            }
            if (contactData.getTitle() != null && !"".equals(contactData.getTitle()))
                bundle.putStringArray(Bundles.JOB_TITLE,
                        new String[]{contactData.getTitle()});

            bundle.putString("ENCODE_TYPE", "CONTACT_TYPE");
            showResult(bundle);
            // With a result up there is nothing to encode, so the encode item is removed from the
            // host toolbar, along with the dismiss item for types that set showSaveMenu.
            if (toolbar != null && toolbar.getMenu() != null) {
                toolbar.getMenu().removeItem(R.id.menu_encode);
                if (showSaveMenu) {
                    toolbar.getMenu().removeItem(R.id.menu_dismiss);
                }
            }
        }
    }

    public void showPopupMenu(View anchor) {
        // Item positions follow the order of these arrays: 0 delete, 1 save, 2 save alt, 3 back.
        final ActionPopupWindow popup = new ActionPopupWindow(getActivity(),
                new int[]{
                        R.drawable.clearhistory,
                        R.drawable.icon_save,
                        R.drawable.icon_save_alt,
                        R.drawable.icon_back
                },
                new int[]{
                        R.string.delete,
                        R.string.option_save,
                        R.string.option_save_alt,
                        R.string.option_back});
        popup.setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.bg_color)));
        popup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // The negative offsets move the popup left and up from the anchor by the configured
        // dimensions.
        popup.showAsDropDown(anchor,
                -getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_xoffset),
                -getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_yoffset));
        popup.setOnItemClickListener(new PopupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every action works on the result fragment, so clicks do nothing while it is
                // missing or detached.
                if (null == resultFragment || resultFragment.isDetached()) {
                    return;
                }
                switch (position) {
                    case 0:
                        popup.dismiss();
                        // After deletion, both the field and the argument are reset so that a
                        // recreated fragment does not reload the removed record.
                        resultFragment.deleteRecord(favOnly);
                        historyId = -1;
                        if (getArguments() != null) {
                            getArguments().putInt("insert_data", -1);
                        }
                        // Non-contact types, or contacts without saved data, keep the existing
                        // encoder through hideResult; a saved contact goes through dismissResult,
                        // which builds a fresh encoder.
                        if (!isContactType || contactData == null) {
                            hideResult();
                        } else {
                            dismissResult();
                        }
                        break;

                    // Positions 1 and 2 are accepted but do nothing, and the popup stays open.
                    case 1:
                    case 2:
                        break;

                    case 3:
                        popup.dismiss();
                        if (!isContactType || contactData == null) {
                            hideResult();
                        } else {
                            dismissResult();
                        }
                        break;
                }
            }
        });
    }

    void showResult(Bundle args) {
        // A null bundle is ignored. Setting pendingResult and pendingArgs first lets createView
        // rebuild this result; pendingArgs stays set afterwards, so a later showEncoderFragment
        // hands the same bundle to the new encoder.
        if (args != null) {
            pendingResult = true;
            pendingArgs = args;
            try {
                // The keyboard is hidden from the currently focused view before the swap, and
                // again below using the content view's token once the result is committed.
                View focus = getActivity().getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                }
            } catch (Throwable ignore) {
            }

            encodeContainer.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);

            // The last argument encodes the contact mode: -1 for non-contact types, 0 for a
            // contact type without saved data, 1 with saved data.
            resultFragment = ResultFragment.newInstance(args, typeIndex, historyId,
                    isContactType ? contactData != null ? 1 : 0 : -1);
            try {
                // Same commit fallback as in showEncoderFragment.
                getChildFragmentManager().beginTransaction().replace(R.id.result_host,
                        resultFragment).commit();
            } catch (Throwable e) {
                try {
                    getChildFragmentManager().beginTransaction().replace(R.id.result_host,
                            resultFragment).commitAllowingStateLoss();
                } catch (Throwable ignored) {
                }
            }
            updateButtons(true);
            onResultShown();
            if (getActivity() != null) {
                try {
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Empty hook, called after each showResult and from onResume while a result is up.
     */
    void onResultShown() {

    }

    /**
     * Shows the prepared pendingArgs as a result and trims the toolbar menu the same way
     * showContact does; it does nothing when pendingArgs is null.
     */
    void showPending() {
        if (pendingArgs != null) {
            showResult(pendingArgs);
            if (toolbar != null && toolbar.getMenu() != null) {
                toolbar.getMenu().removeItem(R.id.menu_encode);
                if (showSaveMenu) {
                    toolbar.getMenu().removeItem(R.id.menu_dismiss);
                }
            }
        }
    }

    public void showChoicePopup(ViewGroup actionContainer, View qrButton,
                                View actionView, boolean csv) {
        boolean fallback = false;
        try {
            // A two-item popup (share, save) opened under the QR button and shifted left by 3% of
            // its width; for example, a 200 px button gives an x offset of -6.
            final TypePopupWindow popup = new TypePopupWindow(getActivity());
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            popup.showAsDropDown(qrButton, (int) (-qrButton.getWidth() * 0.03f), 0);
            popup.setItemListener(new PopupAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    // Position 0 is share and 1 is save, so pos > 0 selects saving; csv picks the
                    // export form.
                    resultFragment.exportRecord(csv, pos > 0);
                    popup.dismiss();
                    ViewHelper.collapse(actionContainer, qrButton,
                            getResources().getDimensionPixelSize(R.dimen.qr_offset), null);
                }
            });
        } catch (Throwable ignored) {
            // If the popup cannot be built or shown, the same two choices are offered in an
            // AlertDialog instead.
            fallback = true;
        }

        if (fallback) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(new String[]{
                            getActivity().getString(R.string.button_share),
                            getActivity().getString(R.string.save)},
                    -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which > 0 carries the same save-versus-share meaning as the popup
                            // position.
                            resultFragment.exportRecord(csv, which > 0);
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        }
    }

    public boolean dismissResult() {
        // Requires both this fragment and the result to be added and the content view to exist;
        // otherwise it returns false and changes nothing.
        if (resultFragment == null || !resultFragment.isAdded() || !isAdded()) {
            return false;
        }
        if (contentView == null) {
            return false;
        }
        pendingResult = false;
        try {
            getChildFragmentManager().beginTransaction().remove(resultFragment).commit();
        } catch (Throwable e) {
            try {
                getChildFragmentManager().beginTransaction().remove(resultFragment).commitAllowingStateLoss();
            } catch (Throwable ignored) {
            }
        }
        encodeContainer.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
        onResultHidden();
        // Unlike hideResult, this always builds a new encoder, which also consumes any
        // pendingArgs.
        showEncoderFragment(contentView);
        return true;
    }

    /**
     * Unlike dismissResult, this keeps the current encoder and only creates one if it is no longer
     * added, or builds it when none was ever created.
     */
    public boolean hideResult() {
        if (resultFragment == null || !resultFragment.isAdded()) {
            return false;
        }
        pendingResult = false;
        // Carries the result fragment's dbId back into historyId, which the next showResult passes
        // to ResultFragment.newInstance.
        if (getArguments() != null) {
            historyId = resultFragment.dbId;
        }
        try {
            getChildFragmentManager().beginTransaction().remove(resultFragment).commit();
        } catch (Throwable e) {
            try {
                getChildFragmentManager().beginTransaction().remove(resultFragment).commitAllowingStateLoss();
            } catch (Throwable ignored) {
            }
        }
        encodeContainer.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
        onResultHidden();
        if (encoderFragment == null || !encoderFragment.isAdded()) {
            showEncoderFragment(contentView);
        }
        // Needed because showEncoderFragment, which would reset the buttons, is skipped when the
        // old encoder is still added.
        updateButtons(false);
        return true;
    }

    /**
     * Indices past the built-in label list address custom formats. For example, with 12 labels,
     * typeIndex 14 gives format index 2.
     */
    int getIndex() {
        return typeIndex > (BarcodeFormats.labelResIds.length - 1)
                ? typeIndex - BarcodeFormats.labelResIds.length :
                typeIndex;
    }

    void updateButtons(boolean isResultFragment) {
        // In encoder mode cancel and encode are visible; in result mode share, save and ok are.
        cancelButton.setVisibility(isResultFragment ? View.GONE : View.VISIBLE);
        encodeButton.setVisibility(isResultFragment ? View.GONE : View.VISIBLE);
        shareButton.setVisibility(isResultFragment ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(isResultFragment ? View.VISIBLE : View.GONE);
        okButton.setVisibility(isResultFragment ? View.VISIBLE : View.GONE);
    }

    public View createView(
            final Dialog dialog,
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The view is set on the dialog here and then passed to dialog.setView by onCreateDialog.
        View view = inflater.inflate(R.layout.dialog_generate, container, false);
        dialog.setContentView(view);
        // The bottom padding equals the host's ad height so the content clears it; the cast
        // requires the activity to implement FragmentHost.
        bottomPadding = getActivity() != null ? ((FragmentHost)getActivity()).getAdHeight() : 0;
        contentView = view;
        ViewHelper.setBottomPadding(view, bottomPadding);
        // The activity's content view is what layoutListener measures to detect the keyboard; the
        // listener is removed in onDestroyView.
        if(getActivity() != null && getActivity().getWindow() != null)
            rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        if(rootView != null)
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        getActivity();

        encodeButton = view.findViewById(R.id.dialog_encode_button);
        cancelButton = view.findViewById(R.id.dialog_cancel_button);
        okButton = view.findViewById(R.id.dialog_ok_button);
        saveButton = view.findViewById(R.id.dialog_save_button);
        shareButton = view.findViewById(R.id.dialog_share_button);

        encodeButton.setOnClickListener(this::onEncodeClick);
        // Cancel and ok both close the dialog; onDestroyView then reports the result.
        cancelButton.setOnClickListener(view1 -> dismissDialog(dialog, view1));
        okButton.setOnClickListener(view1 -> dismissDialogAlt(dialog, view1));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save and share act only on an added, attached result fragment.
                if (resultFragment == null ||
                        !resultFragment.isAdded() ||
                        resultFragment.isDetached()) {
                    return;
                }
                try {
                    try {
                        // saveQr may throw SecurityException when storage access is missing. A
                        // permission request (code 14) is made only if the rationale should be
                        // shown or a stored boolean preference, true by default and cleared after
                        // the first request, is still set. Otherwise the user is sent to the app
                        // settings, and any other failure shows the save_failed toast.
                        resultFragment.saveQr();
                    } catch (SecurityException securityException) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    || getActivity()
                                    .getSharedPreferences("adafs", Context.MODE_PRIVATE)
                                    .getBoolean("fad13asds", true)
                            ) {
                                ActivityCompat.requestPermissions(
                                        getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        14);
                                getActivity().getSharedPreferences("adafs",
                                        Context.MODE_PRIVATE)
                                        .edit().putBoolean("fad13asds", false)
                                        .apply();

                            } else {
                                ResultFragment.openAppSettings(getActivity());
                            }
                        }
                    }
                } catch (Throwable e) {
                    Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultFragment == null ||
                        !resultFragment.isAdded() ||
                        resultFragment.isDetached()) {
                    return;
                }
                // The analytics event is logged after sharing.
                resultFragment.shareQr();
                Analytics.getInstance().logEvent("created_qr_share");
            }
        });

        encodeContainer = view.findViewById(R.id.encode_layout);
        resultContainer = view.findViewById(R.id.result_host);

        titleText = view.findViewById(R.id.dialog_title_text);
        iconView = view.findViewById(R.id.dialog_icon_view);

        // Title and icon are set only for a valid index: custom types need it within formats and
        // show the format name with the custom icon, while built-in types need it within both the
        // icon and the label arrays.
        if ((getIndex() >= 0 && getIndex() < BarcodeFormats.formats.length && isCustomType) ||
                (getIndex() < BarcodeFormats.iconResIds.length &&
                        getIndex() < BarcodeFormats.labelResIds.length)) {
            if (isCustomType) {
                titleText.setText(BarcodeFormats.formats[getIndex()].toString());
            } else {
                titleText.setText(BarcodeFormats.labelResIds[getIndex()]);
            }
            iconView.setImageResource(isCustomType ? R.drawable.icon_custom_format :
                    BarcodeFormats.iconResIds[getIndex()]);
        }

        // For the contact type, the saved contact's history id is read from preferences (-1 by
        // default) and the record is loaded; only address-book results become contactData.
        if (isContactType) {
            SharedPreferences prefs = getActivity().getSharedPreferences("my_contact", Context.MODE_PRIVATE);
            int selectedId = prefs.getInt("db_id", -1);
            HistoryItem item = HistoryDatabase.getItem(getActivity(), selectedId);
            if (item != null) {
                ParsedResult data = Bundles.parseResult(item);
                if (data instanceof AddressBookParsedResult) {
                    contactData = (AddressBookParsedResult)data;
                }
            }
        }
        // In order of priority: a pending result, then the saved contact, then prepared text for
        // non-empty types, and otherwise the encoder.
        if (pendingResult && pendingArgs != null) {
            showResult(pendingArgs);
        } else if (contactData != null) {
            showContact();
        } else if (randomText != null && !isEmptyType) {
            showPending();
        } else {
            showEncoderFragment(view);
        }

        if (null != hostListener) {
            hostListener.setToolbarVisible(true);
        }

        // Tells the host a fragment view was created, tagged with TAG.
        if (getActivity() != null && !isDetached()) {
            ((FragmentHost) getActivity()).onFragmentViewCreated(view, null, TAG);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The toolbar is captured only from a ToolbarHost context; showContact and showPending
        // edit its menu.
        if (context instanceof ToolbarHost) {
            hostListener = (ToolbarHost) context;
            toolbar = hostListener.getToolbar();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            typeIndex = getArguments().getInt("generate_index");
            // Type 0 gets empty text, so the last block below still builds pendingArgs and
            // replaces typeIndex; createView then skips showPending because isEmptyType is set,
            // and showEncoderFragment hands that bundle to the encoder.
            if (typeIndex == 0) {
                isEmptyType = true;
                if (randomText == null) {
                    randomText = "";
                }
            }
            topMenuColor = getArguments().getInt("topmenucolor");
            historyId = getArguments().getInt("insert_data");
            favOnly = getArguments().getBoolean("fav_only", false);
            isContactType = (10 == typeIndex);
            // showSaveMenu decides whether the dismiss item is also removed from the toolbar when
            // a result is shown.
            showSaveMenu = (3 == typeIndex || isContactType);

            if (getArguments().containsKey("random_text")) {
                randomText = getArguments().getString("random_text");
            }
            // A typeIndex of -1 with a record id loads that history item; element 0 of the built
            // array is the result bundle and element 2 the type index that replaces -1.
            if (typeIndex == -1 && historyId >= 0) {
                firstCode = HistoryDatabase.getItem(getActivity(), historyId);
                Object[] resultResult = ResultBundleBuilder.buildResultBundle(firstCode);
                pendingArgs = pendingArgs != null ?
                        pendingArgs : (Bundle) resultResult[0];
                typeIndex = (int) resultResult[2];
            }
            // The custom decision uses typeIndex before the random-text block below may replace
            // it.
            if (typeIndex > BarcodeFormats.labelResIds.length - 1) {
                isCustomType = true;
            }
            if (randomText != null) {
                // Supplied text is wrapped as a QR_CODE history item to build its result bundle;
                // an already prepared bundle is kept.
                Object[] resultResult = ResultBundleBuilder.buildResultBundle(
                        new HistoryItem(randomText, null, BarcodeFormat.QR_CODE));
                pendingArgs = pendingArgs != null ?
                        pendingArgs : (Bundle) resultResult[0];
                typeIndex = (int) resultResult[2];
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A dialog themed with the device default no-action-bar style; createView supplies its
        // content.
        final AlertDialog dialog = new AlertDialog
                .Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar))
                .setCancelable(true)
                .create();

        View view = createView(dialog, getActivity().getLayoutInflater(), null, null);
        // Overrides the builder's setCancelable(true), so only the dialog's own buttons can close
        // it; set on the fragment, which passes its own flag on to the dialog when it starts.
        setCancelable(false);
        dialog.setView(view);
        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reports true only when both items exist, the first has text, and the texts differ. For
        // example, "abc" against "abd" gives true, while a missing secondCode gives false.
        if (null != resultListener) {
            resultListener.onResult(
                    firstCode != null &&
                            secondCode != null &&
                            firstCode.getText() != null &&
                            !firstCode.getText().equals(secondCode.getText()));
        }
        // Removing the listener stops keyboard checks once the view is gone.
        if(rootView != null)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (null != hostListener) {
            hostListener.setToolbarVisible(true);
        }
        if (getActivity() != null && !isDetached()) {
            ((FragmentHost) getActivity()).onFragmentDisplayed(null, TAG);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the layout listener and other callbacks no longer reach the host after
        // detach.
        hostListener = null;
        super.onDetach();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissDialogAlt(Dialog dialog, View view) {
        dialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item is reported as handled; the dismiss item asks the encoder to close its input
        // only when it implements Dismissable.
        if (item.getItemId() == R.id.menu_encode) {
            encodeCurrent();
        } else if (item.getItemId() == R.id.menu_dismiss) {
            if (encoderFragment != null && encoderFragment instanceof Dismissable) {
                ((Dismissable) encoderFragment).dismissInput();
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            isDetached();
        }
        if (pendingResult) onResultShown();
    }

    public void onItemSelected(int action, ViewGroup actionContainer, View qrButton, View actionView) {
        // Action codes: 0 delete, 1 plain export, 2 CSV export, 3 back; delete and back first
        // collapse the action container.
        if (resultFragment == null || resultFragment.isDetached()) {
            return;
        }
        switch (action) {
            case 0:
                ViewHelper.collapse(actionContainer, qrButton,
                        getResources().getDimensionPixelSize(R.dimen.qr_offset), null);
                resultFragment.deleteRecord(favOnly);
                historyId = -1;
                if (getArguments() != null) {
                    getArguments().putInt("insert_data", -1);
                }
                if (!isContactType || contactData == null) {
                    hideResult();
                } else {
                    dismissResult();
                }
                break;

            case 1:
                showChoicePopup(actionContainer, qrButton, actionView, false);
                break;

            case 2:
                showChoicePopup(actionContainer, qrButton, actionView, true);
                break;

            case 3:
                ViewHelper.collapse(actionContainer, qrButton,
                        getResources().getDimensionPixelSize(R.dimen.qr_offset), null);
                if (!isContactType || contactData == null) {
                    hideResult();
                } else {
                    dismissResult();
                }
                break;
        }
    }

    private void onEncodeClick(View v) {

        encodeCurrent();
    }

    void encodeCurrent() {
        try {
            // Any failure, including a missing encoder or invalid input, ends in an error toast
            // worded for custom or built-in types.
            showResult(encoderFragment.buildArguments());
        } catch (Throwable e) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        getResources().getString(
                                isCustomType ?
                                        R.string.encode_error_custom :
                                        R.string.encode_error),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Forwards the permission outcome to the result fragment only while it is added.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (resultFragment != null && resultFragment.isAdded()) {
            resultFragment.handlePermissionResult(requestCode, grantResults);

        }
    }

    @Override
    public void onResult(HistoryItem object) {
        secondCode = object;
    }

    /**
     * Unlike the save button, any failure here, including a SecurityException, shows the
     * save_failed toast with no permission request.
     */
    public void saveCurrent() {
        if (resultFragment != null && resultFragment.isAdded()) {
            try {
                resultFragment.saveQr();
            } catch (Throwable e) {
                Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Empty hook, called by hideResult and dismissResult after the result pane is hidden.
     */
    void onResultHidden() {

    }

    /**
     * Runs on every layout pass of the activity content view while this view exists.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try {
                if (isDetached() || contentView==null) {
                    return;
                }

                // the keyboard counts as open when it covers more than about a third of the screen
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                int keyboardThreshold = (int)(rootView.getRootView().getHeight() * 0.34);

                if(heightDiff > keyboardThreshold) {
                    // With the keyboard open, the ad padding is dropped and the toolbar hidden;
                    // both are restored once it closes.
                    contentView.setPadding(0, 0,0, 0);
                    if (null != hostListener) {
                        hostListener.setToolbarVisible(false);
                    }
                } else {
                    if (null != hostListener) {
                        hostListener.setToolbarVisible(true);
                    }
                    contentView.setPadding(0, 0, 0, bottomPadding);
                }
            } catch (Throwable ignored) {

            }
        }
    };
}
