/*
 * Binds the activity_test layout: a scrolling screen of buttons, two address inputs, two spinners
 * and several text fields. Both inflate overloads inflate that layout and pass its root to bind.
 * bind locates all twenty-nine required children by id in a fixed order, then builds the binding
 * with the root cast to ScrollView. If any lookup comes back null, bind stops there and throws
 * with the resource name of that id. Button handling, spinner contents and what is written to the
 * text fields are left to whichever code holds the binding. The binding itself only keeps the
 * references it was given.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class ActivityTestBinding implements ViewBinding {
  /**
   * A ScrollView may hold only one direct child, and bind searches below each child of the root,
   * so every lookup resolves inside that single child's subtree.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * An ImageView, not a Button; bind looks it up with that type, so the layout entry must be an
   * ImageView or a subclass.
   */
  @NonNull
  public final ImageView backButton;

  /**
   * bluetoothAddressInput and networkAddressInput are editable fields; this class reads none of
   * their text, so callers fetch it from these references when needed.
   */
  @NonNull
  public final EditText bluetoothAddressInput;

  @NonNull
  public final Button bluetoothPrintButton;

  @NonNull
  public final Button canPrintButton;

  @NonNull
  public final Button chineseButton;

  @NonNull
  public final Button decoMchntTempListButton;

  @NonNull
  public final Button decorationInfoButton;

  /**
   * Stored as found; bind gives neither spinner an adapter or selection listener, so the holder
   * must supply both before items appear.
   */
  @NonNull
  public final Spinner decorationTemplateSpinner;

  @NonNull
  public final TextView deviceText;

  @NonNull
  public final Button englishButton;

  @NonNull
  public final Spinner environmentSpinner;

  @NonNull
  public final TextView environmentText;

  /**
   * A plain TextView reference; anything shown here is written by the holder of the binding.
   */
  @NonNull
  public final TextView logText;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Button mqttButton;

  @NonNull
  public final EditText networkAddressInput;

  @NonNull
  public final Button networkButton;

  @NonNull
  public final Button networkPrintButton;

  @NonNull
  public final Button openCashBoxButton;

  @NonNull
  public final Button printQueueButton;

  @NonNull
  public final Button printTestButton;

  @NonNull
  public final Button saveBluetoothButton;

  @NonNull
  public final Button saveDecorationTemplateButton;

  @NonNull
  public final Button saveNetworkButton;

  @NonNull
  public final Button usbDeviceListButton;

  @NonNull
  public final Button usbPrintButton;

  @NonNull
  public final Button wsConnectButton;

  @NonNull
  public final Button wsScanButton;

  @NonNull
  public final Button wsStopButton;

  /**
   * Takes the root and twenty-nine views in the order of the fields and bind's lookups; being
   * private, it is only called once all of them have been checked as non-null.
   */
  private ActivityTestBinding(@NonNull ScrollView rootView, @NonNull ImageView backButton,
      @NonNull EditText bluetoothAddressInput, @NonNull Button bluetoothPrintButton,
      @NonNull Button canPrintButton, @NonNull Button chineseButton,
      @NonNull Button decoMchntTempListButton, @NonNull Button decorationInfoButton,
      @NonNull Spinner decorationTemplateSpinner, @NonNull TextView deviceText,
      @NonNull Button englishButton, @NonNull Spinner environmentSpinner,
      @NonNull TextView environmentText, @NonNull TextView logText, @NonNull Button loginButton,
      @NonNull Button mqttButton, @NonNull EditText networkAddressInput,
      @NonNull Button networkButton, @NonNull Button networkPrintButton,
      @NonNull Button openCashBoxButton, @NonNull Button printQueueButton,
      @NonNull Button printTestButton, @NonNull Button saveBluetoothButton,
      @NonNull Button saveDecorationTemplateButton, @NonNull Button saveNetworkButton,
      @NonNull Button usbDeviceListButton, @NonNull Button usbPrintButton,
      @NonNull Button wsConnectButton, @NonNull Button wsScanButton, @NonNull Button wsStopButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bluetoothAddressInput = bluetoothAddressInput;
    this.bluetoothPrintButton = bluetoothPrintButton;
    this.canPrintButton = canPrintButton;
    this.chineseButton = chineseButton;
    this.decoMchntTempListButton = decoMchntTempListButton;
    this.decorationInfoButton = decorationInfoButton;
    this.decorationTemplateSpinner = decorationTemplateSpinner;
    this.deviceText = deviceText;
    this.englishButton = englishButton;
    this.environmentSpinner = environmentSpinner;
    this.environmentText = environmentText;
    this.logText = logText;
    this.loginButton = loginButton;
    this.mqttButton = mqttButton;
    this.networkAddressInput = networkAddressInput;
    this.networkButton = networkButton;
    this.networkPrintButton = networkPrintButton;
    this.openCashBoxButton = openCashBoxButton;
    this.printQueueButton = printQueueButton;
    this.printTestButton = printTestButton;
    this.saveBluetoothButton = saveBluetoothButton;
    this.saveDecorationTemplateButton = saveDecorationTemplateButton;
    this.saveNetworkButton = saveNetworkButton;
    this.usbDeviceListButton = usbDeviceListButton;
    this.usbPrintButton = usbPrintButton;
    this.wsConnectButton = wsConnectButton;
    this.wsScanButton = wsScanButton;
    this.wsStopButton = wsStopButton;
  }

  /**
   * Covariant return typed as ScrollView, so callers can use scrolling methods without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no container layout parameters and is attached
   * nowhere.
   */
  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attaching, so root is the layout's own ScrollView rather than
    // parent; parent only lends layout parameters. With attachToParent true, parent must not be
    // null.
    View root = inflater.inflate(R.layout.activity_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups are not stopped by an ImageView where a Button is declared only if the found view's
   * class fits the declared type; a mismatched type throws ClassCastException at that lookup
   * rather than the missing-view error.
   */
  @NonNull
  public static ActivityTestBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // A null lookup breaks out before the constructor. For example, if printQueueButton and
    // wsStopButton are both absent, the block exits after the printQueueButton check with id set
    // to R.id.printQueueButton, and the eight later lookups never run.
    missingId: {
      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bluetoothAddressInput;
      EditText bluetoothAddressInput = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothAddressInput == null) {
        break missingId;
      }

      id = R.id.bluetoothPrintButton;
      Button bluetoothPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothPrintButton == null) {
        break missingId;
      }

      id = R.id.canPrintButton;
      Button canPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (canPrintButton == null) {
        break missingId;
      }

      id = R.id.chineseButton;
      Button chineseButton = ViewBindings.findChildViewById(rootView, id);
      if (chineseButton == null) {
        break missingId;
      }

      id = R.id.decoMchntTempListButton;
      Button decoMchntTempListButton = ViewBindings.findChildViewById(rootView, id);
      if (decoMchntTempListButton == null) {
        break missingId;
      }

      id = R.id.decorationInfoButton;
      Button decorationInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (decorationInfoButton == null) {
        break missingId;
      }

      id = R.id.decorationTemplateSpinner;
      Spinner decorationTemplateSpinner = ViewBindings.findChildViewById(rootView, id);
      if (decorationTemplateSpinner == null) {
        break missingId;
      }

      id = R.id.deviceText;
      TextView deviceText = ViewBindings.findChildViewById(rootView, id);
      if (deviceText == null) {
        break missingId;
      }

      id = R.id.englishButton;
      Button englishButton = ViewBindings.findChildViewById(rootView, id);
      if (englishButton == null) {
        break missingId;
      }

      id = R.id.environmentSpinner;
      Spinner environmentSpinner = ViewBindings.findChildViewById(rootView, id);
      if (environmentSpinner == null) {
        break missingId;
      }

      id = R.id.environmentText;
      TextView environmentText = ViewBindings.findChildViewById(rootView, id);
      if (environmentText == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.mqttButton;
      Button mqttButton = ViewBindings.findChildViewById(rootView, id);
      if (mqttButton == null) {
        break missingId;
      }

      id = R.id.networkAddressInput;
      EditText networkAddressInput = ViewBindings.findChildViewById(rootView, id);
      if (networkAddressInput == null) {
        break missingId;
      }

      id = R.id.networkButton;
      Button networkButton = ViewBindings.findChildViewById(rootView, id);
      if (networkButton == null) {
        break missingId;
      }

      id = R.id.networkPrintButton;
      Button networkPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (networkPrintButton == null) {
        break missingId;
      }

      id = R.id.openCashBoxButton;
      Button openCashBoxButton = ViewBindings.findChildViewById(rootView, id);
      if (openCashBoxButton == null) {
        break missingId;
      }

      id = R.id.printQueueButton;
      Button printQueueButton = ViewBindings.findChildViewById(rootView, id);
      if (printQueueButton == null) {
        break missingId;
      }

      id = R.id.printTestButton;
      Button printTestButton = ViewBindings.findChildViewById(rootView, id);
      if (printTestButton == null) {
        break missingId;
      }

      id = R.id.saveBluetoothButton;
      Button saveBluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (saveBluetoothButton == null) {
        break missingId;
      }

      id = R.id.saveDecorationTemplateButton;
      Button saveDecorationTemplateButton = ViewBindings.findChildViewById(rootView, id);
      if (saveDecorationTemplateButton == null) {
        break missingId;
      }

      id = R.id.saveNetworkButton;
      Button saveNetworkButton = ViewBindings.findChildViewById(rootView, id);
      if (saveNetworkButton == null) {
        break missingId;
      }

      id = R.id.usbDeviceListButton;
      Button usbDeviceListButton = ViewBindings.findChildViewById(rootView, id);
      if (usbDeviceListButton == null) {
        break missingId;
      }

      id = R.id.usbPrintButton;
      Button usbPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (usbPrintButton == null) {
        break missingId;
      }

      id = R.id.wsConnectButton;
      Button wsConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (wsConnectButton == null) {
        break missingId;
      }

      id = R.id.wsScanButton;
      Button wsScanButton = ViewBindings.findChildViewById(rootView, id);
      if (wsScanButton == null) {
        break missingId;
      }

      id = R.id.wsStopButton;
      Button wsStopButton = ViewBindings.findChildViewById(rootView, id);
      if (wsStopButton == null) {
        break missingId;
      }

      // Reached only when all twenty-nine lookups succeed; the ScrollView cast comes last, so a
      // root of another type fails with ClassCastException here.
      return new ActivityTestBinding((ScrollView) rootView, backButton, bluetoothAddressInput,
          bluetoothPrintButton, canPrintButton, chineseButton, decoMchntTempListButton,
          decorationInfoButton, decorationTemplateSpinner, deviceText, englishButton,
          environmentSpinner, environmentText, logText, loginButton, mqttButton, networkAddressInput,
          networkButton, networkPrintButton, openCashBoxButton, printQueueButton, printTestButton,
          saveBluetoothButton, saveDecorationTemplateButton, saveNetworkButton, usbDeviceListButton,
          usbPrintButton, wsConnectButton, wsScanButton, wsStopButton);
    }
    // Converts the failing id into its full resource name so the message shows which entry the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
