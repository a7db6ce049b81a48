/*
 * Default configuration UI for Ugi: it shows alerts, choice lists and waiting indicators for the
 * permission, audio jack, volume, auto-configuration, firmware update and region-setting flows,
 * and holds a few plain settings with getters and setters. Every dialog goes through the public
 * recipe methods near the end, which forward to UgiUiUtil with the context from getContext, so a
 * subclass that overrides them changes every flow above. The Object handles those methods return
 * are kept in fields (volume, auto-configuration, firmware) or in the srDialogs stack, so later
 * events can update or hide the dialog they belong to. setUgi must run before any method that
 * reads the ugi field, and the permission result comes back through a static callback that finds
 * this instance via Ugi.singleton.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.Intent;

import java.util.Stack;

/**
 * This class provides a default implementation of the Ugi configuration UI. Some of its methods (e.g. hideWaiting, showOk, etc) can be overridden by subclasses to make adaptations
 * or can be overridden to provide entirely different UI.
 * 
 * @see com.nordalio.api.UgiUiUtil
 */
public class UgiDefaultConfigurationUi implements UgiConfigurationDelegate
{
	/**
	 * Set through setUgi; methods that call ugi or getUgi() throw NullPointerException until it is
	 * set.
	 */
	private Ugi ugi;
	/**
	 * Passed as the title for most OK and cancel buttons, so they all change together through this
	 * one constant.
	 */
	private final String DEFAULT_BUTTON_TEXT = "";
	
	@Override
	public Ugi getUgi()
	{
		return ugi;
	}
	
	@Override
	public void setUgi(Ugi ugi)
	{
		this.ugi = ugi;
	}

	/**
	 * Defaults to true; the setter only stores the value and triggers nothing.
	 */
	private boolean sendGrokkerSerialNumber = true;

	@Override
	public boolean getSendGrokkerSerialNumber()
	{
		return sendGrokkerSerialNumber;
	}

	@Override
	public void setSendGrokkerSerialNumber(boolean value)
	{
		sendGrokkerSerialNumber = value;
	}
	
	@Override
	public void waitUntilReady(Runnable completion)
	{
		// Readiness is decided by Ugi itself; completion is handed over unchanged, so this class
		// adds no waiting of its own.
		ugi.waitForFirstActivity(completion);
	}
	
	@Override
	public void permissionNeeded(final Runnable completion)
	{
		// Kept in a field because the permission activity reports back through the static
		// marshmallowPermissionsCallback, which has no other way to reach this completion.
		permissionNeededCompletion = completion;
		Intent intent = new Intent(getContext(), UgiMarshmallowPermissionActivity.class);
		// Needed so startActivity works when the context from getContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}
	
	private Runnable permissionNeededCompletion;
	
	// called by UgiMarshmallowPermissionActivity
	static void marshmallowPermissionsCallback(boolean success)
	{
		// Assumes the delegate registered on the singleton is this class or a subclass; any other
		// delegate makes this cast throw ClassCastException.
		final UgiDefaultConfigurationUi self = (UgiDefaultConfigurationUi)Ugi.singleton.getConfigurationDelegate();
		
		if (success)
		{
			self.permissionNeededCompletion.run();
		}
		else
		{
			// On refusal the warning is shown first, and dismissing it launches the permission
			// activity again with the same stored completion, so the request repeats until it
			// succeeds.
			self.notifyPermissionRequestFailed(new Runnable() {
				@Override
				public void run() {
					self.permissionNeeded(self.permissionNeededCompletion);
				}
			});
		}
	}
	
	@Override
	public void notifyPermissionRequestFailed(Runnable completion)
	{
		showOk(Ugi.getString(R.string.UgiAndroidWarning),
				Ugi.getString(R.string.UgiAndroidNeedRecordAudioPermission),
				DEFAULT_BUTTON_TEXT, completion);
	}
	
	@Override
	public void notifyAutoRotateOff(Runnable completion)
	{
		showOk(Ugi.getString(R.string.UgiAndroidWarning),
				Ugi.getString(R.string.UgiAndroidAutoRotationOff),
				DEFAULT_BUTTON_TEXT, completion);
	}
	
	@Override
	public void showUserMessageBeforeFirstConnect(String message, Runnable completion)
	{
		showOk(Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageTitle),
				message,
				DEFAULT_BUTTON_TEXT, completion);
	}
	
	@Override
	public void promptAudioJackLocation()
	{
		// The stored preference picks the initially selected row through getInt().
		com.nordalio.api.Ugi.AudioJackLocation audioJackLocation = getUgi().getAudioJackLocationPreference();
		
		// The choice order Auto, Top, Bottom must match the integer mapping of AudioJackLocation,
		// because the index shown comes from getInt() and the chosen index goes back through
		// fromInt. No message, confirmation or cancel action is passed, so dismissing the list
		// leaves the preference as it was.
		showChoices(
				new String[]{
						Ugi.getString(R.string.UgiAndroidAudioJackLocationAuto),
						Ugi.getString(R.string.UgiAndroidAudioJackLocationTop),
						Ugi.getString(R.string.UgiAndroidAudioJackLocationBottom)
				},
				audioJackLocation.getInt(),
				Ugi.getString(R.string.UgiAndroidAudioJackLocationTitle),
				null,
				Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageSetButton),
				true,
				new UgiUiUtil.ShowChoicesCompletion() {
					@Override
					public void exec(int choiceIndex, String choice) {
						com.nordalio.api.Ugi.AudioJackLocation newAudioJackLocation = com.nordalio.api.Ugi.AudioJackLocation.fromInt(choiceIndex);
						getUgi().setAudioJackLocation(newAudioJackLocation);
					}
				},
				null,
				null);
	}
	
	/**
	 * Handle of the volume alert while it is showing, and null otherwise.
	 */
	private Object notifyCantSetVolumeObject = null;
	
	@Override
	public void notifyCantSetVolume(final Runnable completion)
	{
		// Hides any earlier volume alert first, so at most one is open and no handle is
		// overwritten while its alert is still visible.
		cancelNotifyCantSetVolume();
		
		notifyCantSetVolumeObject = showOk(Ugi.getString(R.string.UgiAndroidVolumeTitle),
				Ugi.getString(R.string.UgiAndroidVolumeBody),
				DEFAULT_BUTTON_TEXT,
				new Runnable() {
					@Override
					public void run() {
						// Cleared before the caller's completion runs, so a later
						// cancelNotifyCantSetVolume does not try to hide an alert the user already
						// dismissed.
						notifyCantSetVolumeObject = null;
						completion.run();
					}
				});
	}
	
	@Override
	public void cancelNotifyCantSetVolume()
	{
		if (notifyCantSetVolumeObject != null)
		{
			hideAlert(notifyCantSetVolumeObject);
			notifyCantSetVolumeObject = null;
		}
	}
	
	/**
	 * Defaults to true; only stored and returned here.
	 */
	private boolean checkServerForUnknownDevices = true;
	
	@Override
	public boolean getCheckServerForUnknownDevices()
	{
		return checkServerForUnknownDevices;
	}
	
	@Override
	public void setCheckServerForUnknownDevices(boolean enabled)
	{
		checkServerForUnknownDevices = enabled;
	}

	/**
	 * Defaults to true; only stored and returned here.
	 */
	private boolean sendFirstConnectionAndAutomaticConfigurationReports = true;
	
	@Override
	public boolean getSendFirstConnectionAndAutomaticConfigurationReports()
	{
		return sendFirstConnectionAndAutomaticConfigurationReports;
	}
	
	@Override
	public void setSendFirstConnectionAndAutomaticConfigurationReports(boolean enabled)
	{
		sendFirstConnectionAndAutomaticConfigurationReports = enabled;
	}
	
	/**
	 * Handle of the auto-configuration progress alert, null when none is open.
	 */
	private Object acAlertDialog;
	
	private void hideAutoConfigAlert()
	{
		if (acAlertDialog != null)
		{
			hideAlert(acAlertDialog);
			acAlertDialog = null;
		}
	}
	
	@Override
	public void autoConfigurationProgress(boolean autoConfigurationInProgress, AudioConnectionParams audioParams, int configurationNum, int progress, int progressMax)
	{
		if (autoConfigurationInProgress)
		{
			// The format gets five integers in order: configuration number, progress, progress
			// maximum, sample rate and samples per bit.
			String message = String.format(Ugi.getString(R.string.UgiAndroidAutoConfigBody),
					Integer.valueOf(configurationNum),
					Integer.valueOf(progress), Integer.valueOf(progressMax),
					Integer.valueOf(audioParams.getSampleRate()),
					Integer.valueOf(audioParams.getSamplesPerBit()));
			
			// The first progress event opens the alert with no button title and no completion;
			// later events only rewrite its message, so the same alert stays up for the whole run.
			if (acAlertDialog == null)
			{
				acAlertDialog = showOk(Ugi.getString(R.string.UgiAndroidAutoConfigTitle),
						message,
						null, null);
			}
			else
			{
				updateAlert(acAlertDialog, message);
			}
		}
		else
		{
			hideAutoConfigAlert();
		}
	}
	
	@Override
	public void autoConfigurationCompleted(boolean success, AudioConnectionParams audioParams, int elapsedSeconds)
	{
		// The progress alert is closed before the result is shown, so the two never appear
		// together.
		hideAutoConfigAlert();
		
		String message;
		
		if (success)
		{
			// On success the format gets elapsed seconds, then the sample rate and samples per bit
			// that were found.
			message = String.format(Ugi.getString(R.string.UgiAndroidAutoConfigCompletedSuccess),
					Integer.valueOf(elapsedSeconds),
					Integer.valueOf(audioParams.getSampleRate()),
					Integer.valueOf(audioParams.getSamplesPerBit()));
		}
		else
		{
			message = Ugi.getString(R.string.UgiAndroidAutoConfigCompletedFailed);
		}
		
		showOk(Ugi.getString(R.string.UgiAndroidAutoConfigTitle),
				message,
				DEFAULT_BUTTON_TEXT, null);
	}
	
	@Override
	public void promptAudioReconfiguration()
	{
		Ugi.AudioConfigurationSource infoSource = getUgi().getAudioConfigurationSource();
		
		// Any source other than the three checked below keeps this label.
		String sourceStr = "Unknown";
		if (infoSource == Ugi.AudioConfigurationSource.Local)
		{
			sourceStr = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceLocal);
		}
		else if (infoSource == Ugi.AudioConfigurationSource.Server)
		{
			sourceStr = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceServer);
		}
		else if (infoSource == Ugi.AudioConfigurationSource.AutoConfig)
		{
			sourceStr = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceAuto);
		}
		
		// Only the reconfigure button has an action, forcing reconfiguration on the Ugi instance;
		// the cancel action is null, so cancelling changes nothing.
		showOkCancel(Ugi.getString(R.string.UgiAndroidAudioConfigurationTitle),
				String.format(Ugi.getString(R.string.UgiAndroidAudioConfigurationBody), sourceStr),
				Ugi.getString(R.string.UgiAndroidAudioConfigurationReconfigureButton),
				DEFAULT_BUTTON_TEXT,
				new Runnable() {
					@Override
					public void run() {
						getUgi().forceAudioReconfiguration();
					}
				},
				null);
	}

	/**
	 * Defaults to true; only stored and returned here.
	 */
	private boolean doAutomaticFirmwareUpdate = true;
	
	@Override
	public boolean getDoAutomaticFirmwareUpdate()
	{
		return doAutomaticFirmwareUpdate;
	}
	
	@Override
	public void setDoAutomaticFirmwareUpdate(boolean enabled)
	{
		doAutomaticFirmwareUpdate = enabled;
	}
	
	// The firmware update alert currently shown, and whether it has a cancel button
	private Object fuAlertDialog;
	/**
	 * Read by updateFirmwareUpdateProgress to decide whether the alert must be rebuilt without its
	 * cancel button.
	 */
	private boolean fuAlertViewHasCancel;
	
	private void hideFirmwareUpdateAlert()
	{
		if (fuAlertDialog != null)
		{
			hideAlert(fuAlertDialog);
			fuAlertDialog = null;
		}
	}
	
	@Override
	public void promptForFirmwareUpdate(UgiFirmwareUpdateInfo availableUpdateInfo, Runnable updateCompletion, Runnable cancelCompletion, Runnable postponeCompletion)
	{
		// Closes any firmware alert still open, so fuAlertDialog tracks only the one shown next.
		hideFirmwareUpdateAlert();
		
		String title = Ugi.getString(R.string.UgiFirmwareUpdateTitle);
		// Fills in the offered version as major, minor and build, then the update notes.
		String message = String.format(Ugi.getString(R.string.UgiFirmwareUpdateBody), availableUpdateInfo.getSoftwareVersionMajor(), availableUpdateInfo.getSoftwareVersionMinor(), availableUpdateInfo.getSoftwareVersionBuild(), availableUpdateInfo.getNotes());
		
		fuAlertDialog = showOkCancel(title, message,
				Ugi.getString(R.string.UgiFirmwareUpdateUpdateButton),
				Ugi.getString(R.string.UgiFirmwareUpdateLaterButton),
				updateCompletion, cancelCompletion);
	}

	@Override
	public void notifyFirmwareUpdateErrorLoadingUpdate(Runnable completion)
	{
		String title = Ugi.getString(R.string.UgiFirmwareUpdateTitle);
		String message = Ugi.getString(R.string.UgiFirmwareUpdateCantLoadUpdateBody);
		// The handle is stored so hideFirmwareUpdateAlert and abortFirmwareUpdateInteraction can
		// close this alert.
		fuAlertDialog = showOk(title, message, DEFAULT_BUTTON_TEXT, completion);
	}

	@Override
	public void notifyFirmwareUpdateErrorStartingUpdate(Runnable completion)
	{
		String title = Ugi.getString(R.string.UgiFirmwareUpdateTitle);
		String message = Ugi.getString(R.string.UgiFirmwareUpdateErrorStartingUpdateBody);
		// Stored for the same reason as the load-error alert, in the shared firmware handle.
		fuAlertDialog = showOk(title, message, DEFAULT_BUTTON_TEXT, completion);
	}

	@Override
	public void displayFirmwareUpdateProgress(Runnable cancelCompletion)
	{
		// The text shown here is replaced by percentages once updateFirmwareUpdateProgress runs.
		showProgressAlert(Ugi.getString(R.string.UgiFirmwareUpdateStartingUpdate) + "...", cancelCompletion);
	}

	private void showProgressAlert(String message, Runnable cancelCompletion)
	{
		// Hiding first keeps only one progress alert open when this is called again to drop the
		// cancel button.
		hideFirmwareUpdateAlert();
		
		// Must match the buttons built below, because updateFirmwareUpdateProgress relies on it.
		fuAlertViewHasCancel = (cancelCompletion != null);
		// No OK title or OK action is passed; a cancel title is given only when a cancel action
		// exists.
		fuAlertDialog = showOkCancel(Ugi.getString(R.string.UgiFirmwareUpdateTitle), message, null,
										cancelCompletion != null ? DEFAULT_BUTTON_TEXT : null,
										null,
										cancelCompletion);
	}

	@Override
	public void updateFirmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel)
	{
		// Integer percentage with truncation, e.g. 37 of 120 gives 3700 / 120 = 30. amountTotal
		// must be nonzero or this throws ArithmeticException.
		int percent = (amountDone * 100) / amountTotal;
		
		String message = percent + "%";
		
		// When cancelling has just become impossible but the alert still offers it, the alert is
		// rebuilt without cancel; otherwise only the text changes. Example: canCancel false with a
		// cancel button shown rebuilds once and sets the flag false, so the next call just
		// updates.
		if (!canCancel && fuAlertViewHasCancel)
		{
			showProgressAlert(message, null);
		}
		else
		{
			updateAlert(fuAlertDialog, message);
		}
	}

	@Override
	public void notifyFirmwareUpdateSuccess(int secondsTaken, Runnable completion)
	{
		hideFirmwareUpdateAlert();
		
		String title = Ugi.getString(R.string.UgiFirmwareUpdateTitle);
		// The format gets the seconds taken, then the firmware major, minor and build read from
		// ugi after the update.
		String message = String.format(Ugi.getString(R.string.UgiFirmwareUpdateSuccessful), secondsTaken, ugi.getFirmwareVersionMajor(), ugi.getFirmwareVersionMinor(), ugi.getFirmwareVersionBuild());
		
		fuAlertDialog = showOk(title, message,
				DEFAULT_BUTTON_TEXT,
				completion);
	}

	@Override
	public void notifyFirmwareUpdateFailure(boolean mustRetry, Ugi.FirmwareUpdateReturnValues firmwareUpdateReturnValue, Runnable retryCompletion, Runnable cancelCompletion)
	{
		hideFirmwareUpdateAlert();

		String message;
		// A low battery gets its own message; every other return value shares the generic failure
		// text.
		if (firmwareUpdateReturnValue == Ugi.FirmwareUpdateReturnValues.BATTERY_TOO_LOW)
		{
			message = Ugi.getString(R.string.UgiInventoryErrorBatteryLow);
		}
		else
		{
			message = Ugi.getString(R.string.UgiFirmwareUpdateFailed);
		}

		// The retry button appears only with a retry action, and a cancel title only when
		// mustRetry is false; for example, mustRetry true with a retry action shows only the
		// try-again button.
		fuAlertDialog = showOkCancel(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
				message,
				retryCompletion != null ? Ugi.getString(R.string.UgiFirmwareUpdateTryAgain) : null,
				!mustRetry ? DEFAULT_BUTTON_TEXT : null,
				retryCompletion, cancelCompletion);
	}

	@Override
	public void abortFirmwareUpdateInteraction()
	{
		hideFirmwareUpdateAlert();
	}

	/**
	 * Intentionally empty: the default UI has nothing to show after an update.
	 */
	@Override
	public void afterFirmwareUpdate(final boolean updated) {
	}
	
	// SET REGION

	private String[] specificRegionsForGrokkerInitialization = null;

	@Override
	public String[] getSpecificRegionsForGrokkerInitialization()
	{
		return specificRegionsForGrokkerInitialization;
	}

	@Override
	public void setSpecificRegionsForGrokkerInitialization(String[] regions)
	{
		// The array reference is stored and returned as given, with no copy.
		specificRegionsForGrokkerInitialization = regions;
	}

	// Note: Works like a stack, holds SetRegion dialog handles
	private Stack<Object> srDialogs = new Stack<Object>();

	@Override
	public void notifyLoadRegionFailureWithCompletion(final Runnable retryCompletion)
	{
		// The handle is pushed so setRegionCancelled can close it; the completion pops it before
		// retrying, so the stack holds only dialogs still open.
		srDialogs.push(
			showOk(
				Ugi.getString(R.string.UgiSetRegionTitle),
				Ugi.getString(R.string.UgiSetRegionConnectivityRequired),
				Ugi.getString(R.string.UgiFirmwareUpdateTryAgain),
				new Runnable() {
					@Override
					public void run() {
						srDialogs.pop();
						
						retryCompletion.run();
					}
				}));
	}

	@Override
	public void chooseRegionFromRegions(final String[] regionNames, int selectedIndex, final ChooseRegionCompletion completion)
	{
		// Localized names keep the same length and order as regionNames, so the chosen index maps
		// straight back to the raw region name.
		String[] localizedRegionNames = new String[regionNames.length];
		for (int i = 0; i < regionNames.length; i++)
		{
			localizedRegionNames[i] = Ugi.getSingleton().getLocalizedRegionName(regionNames[i]);
		}

		// The header depends on the alert style setting, and tapping outside may cancel only when
		// the user is not required to set a region.
		srDialogs.push(showChoices(
				localizedRegionNames,
				selectedIndex,
				UgiUiUtil.getUseNordaLioStyleAlerts() ? Ugi.getString(R.string.UgiSetRegionTitle) : Ugi.getString(R.string.UgiSetRegionChooseRegionMessage),
				Ugi.getString(R.string.UgiSetRegionChooseRegionMessage),
				Ugi.getString(R.string.UgiSetRegionSetButtonText),
				!ugi.getUserMustSetRegion(),
				new UgiUiUtil.ShowChoicesCompletion() {
					@Override
					public void exec(int choiceIndex, String choice) {
						// The chooser's handle is popped before the raw name is handed to the
						// caller.
						srDialogs.pop();
						
						completion.exec(regionNames[choiceIndex]);
					}
				},
				new UgiUiUtil.ShowChoicesConfirmationCompletion()
				{
					@Override
					public void exec(int choiceIndex, String choice, final Runnable completion)
					{
						// The warning is pushed on top of the chooser; both its buttons pop it
						// again, and only the set button runs the confirmation completion.
						// Example: the stack holds chooser and warning, then cancel pops back to
						// just the chooser.
						srDialogs.push(showOkCancel(Ugi.getString(R.string.UgiSetRegionTitle),
							Ugi.getString(R.string.UgiSetRegionWarning),
							Ugi.getString(R.string.UgiSetRegionSetButtonText),
							DEFAULT_BUTTON_TEXT,
							new Runnable() {
								@Override
								public void run()
								{
									srDialogs.pop();
									completion.run();
								}
							}, new Runnable() {

								@Override
								public void run()
								{
									srDialogs.pop();
								}
						}));
					}
				}, null));
	}

	@Override
	public void setRegionCancelled()
	{
		// Pops and hides every remaining region dialog, newest first, leaving the stack empty.
		while (!srDialogs.empty())
		{
			Object h = srDialogs.pop();
			hideAlert(h);
		}
	}
	
	@Override
	public void afterSetRegionSuccess()
	{
		// Nothing UI specific to do
	}

	@Override
	public void notifySetRegionSuccess(final String newRegionName, final Runnable completion)
	{
		srDialogs.push(showOk(
			Ugi.getString(R.string.UgiSetRegionTitle),
			String.format(Ugi.getString(R.string.UgiSetRegionSuccess), newRegionName),
			Ugi.getString(R.string.UgiSetRegionSuccessContinueButton),
			new Runnable() {
				@Override
				public void run()
				{
					srDialogs.pop();
					completion.run();
				}
			}));
	}

	@Override
	public void notifySetRegionFailure(final String newRegionName, final Runnable completion)
	{
		// No cancel title or cancel action is passed, so the only button is try again.
		srDialogs.push(showOkCancel(Ugi.getString(R.string.UgiSetRegionTitle),
				String.format(Ugi.getString(R.string.UgiSetRegionFailure), newRegionName),
				Ugi.getString(R.string.UgiFirmwareUpdateTryAgain),
				null,
				new Runnable() {
					@Override
					public void run()
					{
						srDialogs.pop();
						completion.run();
					}
				},
				null));
	}

	@Override
	public void notifyFirmwareDoesNotSupportSetRegion()
	{
		// Pushed like the other region dialogs so setRegionCancelled can also close it.
		srDialogs.push(showOk(Ugi.getString(R.string.UgiSetRegionTitle),
				"This firmware version does not support region setting. Please update the firmware first.",
				DEFAULT_BUTTON_TEXT,
				new Runnable() {
					@Override
					public void run()
					{
						// Pop off this dialog
						srDialogs.pop();
					}
				}));
	}

	// Show a waiting indicator describing the background action
	@Override
	public void startBackgroundAction(WaitingCauses cause)
	{
		// Causes not matched below keep this initial message.
		String message = "";
		if (cause == WaitingCauses.LoadingFirmwareUpdate) {
			message = Ugi.getString(R.string.UgiWaitingLoadingUpdate);
		}
		else if (cause == WaitingCauses.LoadingRegions) {
			message = Ugi.getString(R.string.UgiWaitingLoadingRegions);
		}
		else if (cause == WaitingCauses.SettingRegion) {
			message = Ugi.getString(R.string.UgiWaitingSettingRegion);
		}
		else if (cause == WaitingCauses.StartingUpdate)
		{
			message = Ugi.getString(R.string.UgiFirmwareUpdateStartingUpdate);
		}
		else if (cause == WaitingCauses.LoadingDeviceList)
		{
			message = Ugi.getString(R.string.UgiAndroidWaitingLoadingDeviceInfo);
		}

		// Only the message text differs by cause; the single-argument showWaiting offers no cancel
		// action.
		showWaiting(message);
	}

	@Override
	public void finishBackgroundAction()
	{
		// Closes whatever showWaiting opened; no handle is tracked for it.
		hideWaiting();
	}
	
	// UI Recipes -- anything marked as "recipe" is to let subclasses know what else gets used in the delegate methods

	/** [Recipe] */
	public Context getContext()
	{
		// Fetched from the UI delegate on every call rather than stored, so each dialog uses
		// whatever context the delegate gives at that moment.
		return UgiUiUtil.getUiDelegate().getContext();
	}

	/**
	 * [Recipe] - Present a title, message, action button and list of choices.
	 */
	public Object showChoices(String[] choices, int initialSelectedIndex, String header, String message, String doneButtonTitle, boolean tapOutsideToCancel, UgiUiUtil.ShowChoicesCompletion completion, UgiUiUtil.ShowChoicesConfirmationCompletion confirmationCompletion, Runnable cancelCompletion)
	{
		// Returns UgiUiUtil's handle, which the callers store so they can later hide the chooser.
		return UgiUiUtil.showChoices(getContext(), choices, initialSelectedIndex, header, message, doneButtonTitle, tapOutsideToCancel, completion, confirmationCompletion, cancelCompletion);
	}

	/** [Recipe] */
	public Object showOkCancel(String title, String message, String okTitle, String cancelTitle, Runnable completion, final Runnable cancelCompletion)
	{
		// The returned handle is what the firmware and region flows keep for later hiding or
		// updating.
		return UgiUiUtil.showOkCancel(getContext(), title, message, okTitle, cancelTitle, completion, cancelCompletion);
	}

	/** [Recipe] */
	public Object showOk(String title, String message, String okTitle, Runnable completion)
	{
		// Returns a handle for hideAlert and updateAlert; callers that do not need it drop it.
		return UgiUiUtil.showOk(getContext(), title, message, okTitle, completion);
	}

	/** [Recipe] */
	public void hideAlert(Object alert)
	{
		// Takes a handle returned by one of the show methods above.
		UgiUiUtil.hideUI(alert);
	}

	/** [Recipe] */
	public void updateAlert(Object alert, String message)
	{
		// Replaces only the message of an alert that is already showing; the auto-configuration
		// and firmware progress flows rely on it.
		UgiUiUtil.updateAlert(alert, message);
	}

	/** [Recipes] - Show a waiting indicator with a cancel completion. */
	public void showWaiting(String message, Runnable cancelCompletion)
	{
		// Not called by this class itself; available to subclasses that need a cancellable waiting
		// indicator.
		UgiUiUtil.showWaiting(getContext(), message, cancelCompletion);
	}

	/** [Recipes] - Show a waiting indicator. */
	public void showWaiting(String message)
	{
		// Used by startBackgroundAction, with no cancel action.
		UgiUiUtil.showWaiting(getContext(), message);
	}

	/** [Recipe] */
	public void hideWaiting()
	{
		// Takes no handle, so it closes the waiting indicator opened by either showWaiting method.
		UgiUiUtil.hideWaiting();
	}
}
