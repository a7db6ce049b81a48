/*
 * Declares the callbacks that a Ugi-side flow calls on an implementation to show prompts, progress
 * and results for configuration, firmware updates, region setting and audio setup. It also stores
 * the linked Ugi and several boolean options as getter/setter pairs. Most notify and prompt
 * methods take an afterCompletion Runnable or a completion interface, through which the
 * implementation hands control back. Firmware failure and update prompts offer several Runnables,
 * one per way to continue.
 */
package com.nordalio.api;

public interface UgiConfigurationDelegate
{
	/**
	 * Passed to startBackgroundAction to say which kind of background work is starting.
	 */
	public enum WaitingCauses
	{
		Generic,
		LoadingFirmwareUpdate,
		LoadingRegions,
		SettingRegion,
		StartingUpdate,
		LoadingDeviceList
	}

	void setUgi(Ugi ugi);
	Ugi getUgi();
	
	void startBackgroundAction(WaitingCauses cause);
	
	void waitUntilReady(Runnable onReady);
	
	void finishBackgroundAction();
	
	boolean getSendFirstConnectionAndAutomaticConfigurationReports();
	void setSendFirstConnectionAndAutomaticConfigurationReports(boolean val);
	
	boolean getCheckServerForUnknownDevices();
	void setCheckServerForUnknownDevices(boolean val);
	
	boolean getSendGrokkerSerialNumber();
	void setSendGrokkerSerialNumber(boolean val);
	
	void showUserMessageBeforeFirstConnect(String message, Runnable afterCompletion);
	
	boolean getDoAutomaticFirmwareUpdate();
	void setDoAutomaticFirmwareUpdate(boolean val);

	/**
	 * Offers availableUpdateInfo to the user. update, cancel and postpone are the ways to continue.
	 */
	void promptForFirmwareUpdate(UgiFirmwareUpdateInfo availableUpdateInfo, Runnable update, Runnable cancel, Runnable postpone);

	void displayFirmwareUpdateProgress(Runnable afterCompletion); 
	/**
	 * Reports amountDone out of amountTotal; canCancel tells whether cancelling is offered at this
	 * point.
	 */
	void updateFirmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel);
	
	void notifyFirmwareUpdateErrorLoadingUpdate(Runnable afterCompletion);
	void notifyFirmwareUpdateErrorStartingUpdate(Runnable afterCompletion);
	/**
	 * fatal and code describe the failure; retry and cancel are the two ways to continue.
	 */
	void notifyFirmwareUpdateFailure(
										boolean fatal, 
										Ugi.FirmwareUpdateReturnValues code, 
										Runnable retry,
										Runnable cancel
								 );
	void notifyFirmwareUpdateSuccess(int secondsTaken, Runnable afterCompletion);
	void abortFirmwareUpdateInteraction();
	
	
	void afterFirmwareUpdate(
								boolean updated
							);
	
	
	interface ConfirmRegionCompletion
	{
		void exec(boolean confirmed);
	}

	interface ChooseRegionCompletion
	{
		/**
		 * Receives the region chosen from the possibleRegions array given to
		 * chooseRegionFromRegions.
		 */
		void exec(String region);
	}
	/**
	 * selectedIndex refers to a position in possibleRegions, and the choice is returned through
	 * afterCompletion.exec.
	 */
	void chooseRegionFromRegions(
									String possibleRegions[],
									int selectedIndex,
									ChooseRegionCompletion afterCompletion
								 );
	
	void notifySetRegionSuccess(String regionName, Runnable afterCompletion);
	
	
	void notifyCantSetVolume(Runnable afterCompletion); 
	void cancelNotifyCantSetVolume();
	
	void notifyPermissionRequestFailed(Runnable afterCompletion);
	
	void notifyAutoRotateOff(Runnable afterCompletion);
	
	void notifySetRegionFailure(String regionName, Runnable afterCompletion);
	void notifyLoadRegionFailureWithCompletion(Runnable afterCompletion);

	void afterSetRegionSuccess();
	void setRegionCancelled();
	
	
	void notifyFirmwareDoesNotSupportSetRegion();

	
	/**
	 * Setter and getter for the same array of region names used in initialization.
	 */
	public void setSpecificRegionsForGrokkerInitialization(String[] items);
	public String[] getSpecificRegionsForGrokkerInitialization();


	/**
	 * configurationNum is the configuration being tried and progress of progressMax how far it got;
	 * audioConnectionParams holds the parameters this progress refers to.
	 */
	public void autoConfigurationProgress(
											boolean goodProgress, 
											AudioConnectionParams audioConnectionParams, 
											int configurationNum, 
											int progress,
											int progressMax
										);
	/**
	 * goodResult tells whether auto-configuration succeeded, audioConnectionParams holds the
	 * parameters it ended with, and elapsedSeconds how long it took.
	 */
	public void autoConfigurationCompleted(
											boolean goodResult, 
											AudioConnectionParams audioConnectionParams, 
											int elapsedSeconds
										);
	
	
	public void	promptAudioJackLocation();
	public void	promptAudioReconfiguration();
	
	void permissionNeeded(Runnable afterCompletion);
}
