/*
 * Gives typed access to the views of the activity_settings layout: three panels, two lists, a
 * scrolling content area and several buttons and text fields. Both inflate overloads create the
 * tree from that layout and pass its root to bind. bind finds each of the nineteen required
 * children by id, one after another, and builds the binding only when all are present. Otherwise
 * it throws an exception naming the first id that failed. The binding only stores references;
 * showing panels, filling lists and handling clicks are left to whichever code holds it.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the settings layout; bind casts the incoming view to LinearLayout only after all child
   * lookups pass.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * accountSettingsPanel, printSettingsPanel and systemToolsPanel are plain LinearLayout
   * references. Nothing in this class changes their visibility or switches between them.
   */
  @NonNull
  public final LinearLayout accountSettingsPanel;

  @NonNull
  public final Button checkUpdateButton;

  @NonNull
  public final Button configurePrinterButton;

  @NonNull
  public final TextView deviceInfoText;

  @NonNull
  public final Button logoutButton;

  @NonNull
  public final LinearLayout printSettingsPanel;

  /**
   * The charset row and its value text are separate references, so a click listener on the row and
   * the text it displays are set up independently.
   */
  @NonNull
  public final LinearLayout printerCharsetRow;

  @NonNull
  public final TextView printerCharsetValue;

  @NonNull
  public final TextView printerSummaryText;

  @NonNull
  public final ImageView settingsBackButton;

  /**
   * Stored exactly as found; bind attaches no adapter or listener to either ListView.
   */
  @NonNull
  public final ListView settingsCategoryList;

  /**
   * A ScrollView holds a single direct child, so the content inside it is reached through the
   * other fields rather than through this reference.
   */
  @NonNull
  public final ScrollView settingsContentScroll;

  @NonNull
  public final TextView settingsContentTitle;

  @NonNull
  public final ListView settingsSectionList;

  @NonNull
  public final TextView settingsToolDescription;

  @NonNull
  public final LinearLayout systemToolsPanel;

  @NonNull
  public final Button testPageButton;

  @NonNull
  public final Button uploadLogButton;

  @NonNull
  public final TextView userInfoText;

  /**
   * Receives the root and nineteen views in the same order as the fields and as bind's lookups,
   * each already known to be non-null.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountSettingsPanel, @NonNull Button checkUpdateButton,
      @NonNull Button configurePrinterButton, @NonNull TextView deviceInfoText,
      @NonNull Button logoutButton, @NonNull LinearLayout printSettingsPanel,
      @NonNull LinearLayout printerCharsetRow, @NonNull TextView printerCharsetValue,
      @NonNull TextView printerSummaryText, @NonNull ImageView settingsBackButton,
      @NonNull ListView settingsCategoryList, @NonNull ScrollView settingsContentScroll,
      @NonNull TextView settingsContentTitle, @NonNull ListView settingsSectionList,
      @NonNull TextView settingsToolDescription, @NonNull LinearLayout systemToolsPanel,
      @NonNull Button testPageButton, @NonNull Button uploadLogButton,
      @NonNull TextView userInfoText) {
    this.rootView = rootView;
    this.accountSettingsPanel = accountSettingsPanel;
    this.checkUpdateButton = checkUpdateButton;
    this.configurePrinterButton = configurePrinterButton;
    this.deviceInfoText = deviceInfoText;
    this.logoutButton = logoutButton;
    this.printSettingsPanel = printSettingsPanel;
    this.printerCharsetRow = printerCharsetRow;
    this.printerCharsetValue = printerCharsetValue;
    this.printerSummaryText = printerSummaryText;
    this.settingsBackButton = settingsBackButton;
    this.settingsCategoryList = settingsCategoryList;
    this.settingsContentScroll = settingsContentScroll;
    this.settingsContentTitle = settingsContentTitle;
    this.settingsSectionList = settingsSectionList;
    this.settingsToolDescription = settingsToolDescription;
    this.systemToolsPanel = systemToolsPanel;
    this.testPageButton = testPageButton;
    this.uploadLogButton = uploadLogButton;
    this.userInfoText = userInfoText;
  }

  /**
   * Covariant return: typed as LinearLayout, narrower than the View that ViewBinding declares, so
   * callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no container layout parameters and is left detached.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached so the returned View is the layout root and not the parent; parent
    // only lends layout parameters. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches only below rootView, not rootView itself, for each id, so every required view must be
   * a descendant of the root passed in.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Each null result exits the labelled block before the constructor. If logoutButton and
    // userInfoText are both missing, the block exits right after the logoutButton check with id
    // equal to R.id.logoutButton, and userInfoText is never searched for.
    missingId: {
      id = R.id.accountSettingsPanel;
      LinearLayout accountSettingsPanel = ViewBindings.findChildViewById(rootView, id);
      if (accountSettingsPanel == null) {
        break missingId;
      }

      id = R.id.checkUpdateButton;
      Button checkUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateButton == null) {
        break missingId;
      }

      id = R.id.configurePrinterButton;
      Button configurePrinterButton = ViewBindings.findChildViewById(rootView, id);
      if (configurePrinterButton == null) {
        break missingId;
      }

      id = R.id.deviceInfoText;
      TextView deviceInfoText = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoText == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      Button logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.printSettingsPanel;
      LinearLayout printSettingsPanel = ViewBindings.findChildViewById(rootView, id);
      if (printSettingsPanel == null) {
        break missingId;
      }

      id = R.id.printerCharsetRow;
      LinearLayout printerCharsetRow = ViewBindings.findChildViewById(rootView, id);
      if (printerCharsetRow == null) {
        break missingId;
      }

      id = R.id.printerCharsetValue;
      TextView printerCharsetValue = ViewBindings.findChildViewById(rootView, id);
      if (printerCharsetValue == null) {
        break missingId;
      }

      id = R.id.printerSummaryText;
      TextView printerSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (printerSummaryText == null) {
        break missingId;
      }

      id = R.id.settingsBackButton;
      ImageView settingsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsBackButton == null) {
        break missingId;
      }

      id = R.id.settingsCategoryList;
      ListView settingsCategoryList = ViewBindings.findChildViewById(rootView, id);
      if (settingsCategoryList == null) {
        break missingId;
      }

      id = R.id.settingsContentScroll;
      ScrollView settingsContentScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsContentScroll == null) {
        break missingId;
      }

      id = R.id.settingsContentTitle;
      TextView settingsContentTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsContentTitle == null) {
        break missingId;
      }

      id = R.id.settingsSectionList;
      ListView settingsSectionList = ViewBindings.findChildViewById(rootView, id);
      if (settingsSectionList == null) {
        break missingId;
      }

      id = R.id.settingsToolDescription;
      TextView settingsToolDescription = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolDescription == null) {
        break missingId;
      }

      id = R.id.systemToolsPanel;
      LinearLayout systemToolsPanel = ViewBindings.findChildViewById(rootView, id);
      if (systemToolsPanel == null) {
        break missingId;
      }

      id = R.id.testPageButton;
      Button testPageButton = ViewBindings.findChildViewById(rootView, id);
      if (testPageButton == null) {
        break missingId;
      }

      id = R.id.uploadLogButton;
      Button uploadLogButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadLogButton == null) {
        break missingId;
      }

      id = R.id.userInfoText;
      TextView userInfoText = ViewBindings.findChildViewById(rootView, id);
      if (userInfoText == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeed; the LinearLayout cast is the last check,
      // so a root of any other type throws ClassCastException here.
      return new ActivitySettingsBinding((LinearLayout) rootView, accountSettingsPanel,
          checkUpdateButton, configurePrinterButton, deviceInfoText, logoutButton,
          printSettingsPanel, printerCharsetRow, printerCharsetValue, printerSummaryText,
          settingsBackButton, settingsCategoryList, settingsContentScroll, settingsContentTitle,
          settingsSectionList, settingsToolDescription, systemToolsPanel, testPageButton,
          uploadLogButton, userInfoText);
    }
    // Resolves the failing id to its resource name so the exception identifies which entry the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
