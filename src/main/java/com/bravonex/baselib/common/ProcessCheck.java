/*
 * Classifies the current process once from its name and keeps the result in static flags that the
 * getters read. init must run first: it records the calling thread, and every getter throws
 * NullPointerException while that thread is unset. A name with no colon marks the main process.
 * Otherwise the first suffix matched, in a fixed order, sets one flag and stores that suffix
 * without its colon as processName.
 */
package com.bravonex.baselib.common;

public class ProcessCheck {

	/**
	 * Serves the getters as the "initialised" marker; it holds whichever thread called init.
	 */
	private static Thread mainThread;
    private static boolean mainProcess;

    private static boolean monitorProcess;

    private static boolean shareProcess;

    private static boolean videoProcess;

    private static boolean leakCanaryProcess;

    private static boolean amfProcess;

    private static boolean restartProcess;
    
    private static boolean videoEditProcess;

    /**
     * Stays empty for the main process and for names that match none of the suffixes.
     */
    private static String processName = "";

    /**
     * Calling init again does not clear flags set by an earlier call.
     */
    public static void init(String process){
        mainThread = Thread.currentThread();
        
        if(process.indexOf(":") == -1){
            mainProcess = true;
        }else if (process.contains(":Monitor")) {
            monitorProcess = true;
            // processName comes from the matched constant, not the real name, so any name
            // containing ":Monitor" gives "Monitor".
            processName = removeColons(":Monitor");
        }else if (process.contains(":videoedit")) {
            videoEditProcess = true;
            processName = removeColons(":videoedit");
        }else if(process.contains(":share")){
            shareProcess = true;
            processName = removeColons(":share");
        }else if(process.contains(":video")){
            videoProcess = true;
            processName = removeColons(":video");
        }else if(process.contains(":leakcanary")){
            leakCanaryProcess = true;
            processName = removeColons(":leakcanary");
        }else if (process.contains(":amf")){
            amfProcess = true;
            processName = removeColons(":amf");
        }else if (process.contains(":restart")){
            restartProcess = true;
            processName = removeColons(":restart");
        }
    }

    private static String removeColons(String str){
        return str.replace(":", "");
    }

    /**
     * 判断应用是否在 主进程 运行
     *
     * @return true 应用在 主进程 运行
     */
    public static boolean isMainProcess() {
        requireNonNull(mainThread, "RuntimeCheck is not initialized.");
        return mainProcess;
    }

    public static boolean isMonitorProcess() {
        requireNonNull(mainThread, "RuntimeCheck is not initialized.");
        return monitorProcess;
    }

    public static String getProcessName(){
        requireNonNull(mainThread, "RuntimeCheck is not initialized.");
        return processName;
    }
    
    public static boolean isRestartProcess() {
        requireNonNull(mainThread, "RuntimeCheck is not initialized.");
        return restartProcess;
    }

    public static boolean isVideoEditProcess() {
        requireNonNull(mainThread, "RuntimeCheck is not initialized.");
        return videoEditProcess;
    }

    /**
     * The message is wrapped as if it were an argument name, producing "Argument 'RuntimeCheck is
     * not initialized.' cannot be null".
     */
    private static void requireNonNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException("Argument '" + message + "' cannot be null");
        }
    }
}
