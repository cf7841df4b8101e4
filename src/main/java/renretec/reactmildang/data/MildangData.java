/*
 * Holds the version check's answer, shaped {"data":{needToUpdateApp, needToUpdateWeb,
 * currentWebVersion}}; Gson sets the fields by reflection, so their names must match the JSON
 * keys.
 */
package renretec.reactmildang.data;

// The server's answer to the version check, read by Gson
public class MildangData {
    private Data data;

    /**
     * Null when the answer has no data object.
     */
    public Data getData() {
        return data;
    }

    public static class Data {
        private boolean needToUpdateApp;
        private boolean needToUpdateWeb;
        private String currentWebVersion;

        public boolean isNeedToUpdateApp() {
            return needToUpdateApp;
        }

        public boolean isNeedToUpdateWeb() {
            return needToUpdateWeb;
        }

        public String getCurrentWebVersion() {
            return currentWebVersion;
        }
    }
}
