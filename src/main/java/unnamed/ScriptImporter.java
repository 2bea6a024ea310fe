/*
 * Copies a script file into the permanent assets directory. When the copied script declares one of
 * three sensor purposes, it restarts sensor communication so the script is used. Each outcome ends
 * in a dialog or alert, and the callback, when non-null, gets true or false from that dialog's
 * listener rather than directly from importScript.
 */
package unnamed;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.ImportExport;
import com.obrivik.gpslibrary.model.Script;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScriptImporter {
    /**
     * Reports the final result of one import, from inside a dialog listener.
     */
    public interface ImportCallback {
        void onImportFinished(boolean success);
    }

    public boolean isHscrlFile (String sFileName) {
        return sFileName.equalsIgnoreCase (".hscrl");
    }

    /**
     * The file name is the part after the last separator, or the whole path when there is none; a
     * file of that name already in the assets directory is overwritten.
     */
    public void importScript(String sPathName, boolean absoluteRequired, final ImportCallback callback) {
        // copy the script into the permanent assets directory, keeping its file name
        int nLastFileSeparatorPos = sPathName.lastIndexOf (File.separator);
        String sFileName = sPathName.substring (nLastFileSeparatorPos + 1);
        String sTarget = PoorMansPalmOS.DmDesktopPermanentAssetsDir () + File.separator + sFileName;
        boolean success = true;
        try (InputStream in = new FileInputStream (sPathName);
             OutputStream out = new FileOutputStream (sTarget)) {
            // Copies in 1 KB chunks; read() returns -1 at end of stream, which the <= 0 test stops
            // on.
            byte[] buf = new byte[1024];
            while (true) {
                int nRead = in.read(buf);
                if (nRead <= 0) {
                    break;
                }
                out.write (buf, 0, nRead);
            }
        } catch (FileNotFoundException fnf){
            if (Tracing.isClassEnabled(33)) {
                Tracing.TRACEE(33, 4,
                        "script not loaded, file not found..." + fnf.getLocalizedMessage());
            }
            success = false;
        } catch (IOException ex) {
            if (Tracing.isClassEnabled(33)) {
                Tracing.TRACEE(33, 4,
                        "script not loaded, copy failed: " + ex.getLocalizedMessage());
            }
            success = false;
        }

        if (success) {
            // The installed copy is inspected rather than the source, and any one of the three
            // sensor purposes qualifies.
            if (Script.scriptHasPurpose(sTarget, "sensor.btle")
                    || Script.scriptHasPurpose(sTarget, "sensor.wifi")
                    || Script.scriptHasPurpose(sTarget, "sensor.bt"))
            {
                final String finalSFileName = sFileName;
                // If restarting fails, the copied script stays in place but the import reports
                // false.
                if (Globals.getFixes().getSensors().restartCommunication()) {
                    // The confirmation dialog reports success whichever choice is made.
                    com.obrivik.gpslibrary.views.Dialog.show(9977, finalSFileName, new Dialog.DialogResultListener() {
                        @Override
                        public void onSelection(int selection) {
                            if (callback != null) {
                                callback.onImportFinished(true);
                            }
                        }
                    });
                } else {
                    ImportExport.FrmCustomAlertTransferFailed(finalSFileName,
                            StringUtils.LOCSTR("the script loaded cannot be started"), new ImportExport.TransferFailedListener() {
                                @Override
                                public void onCompletion() {
                                    if (callback != null) {
                                        callback.onImportFinished(false);
                                    }
                                }
                            });
                }
            } else {
                // Scripts without a sensor purpose stay copied but are reported as failures.
                if (Tracing.isClassEnabled(33)) {
                    Tracing.TRACEE(33, 4, "script not handled, unknown purpose.");
                }
                ImportExport.FrmCustomAlertTransferFailed(sFileName,
                        StringUtils.LOCSTR("script not handled, unknown purpose"), new ImportExport.TransferFailedListener() {
                            @Override
                            public void onCompletion() {
                                if (callback != null) {
                                    callback.onImportFinished(false);
                                }
                            }
                        });
            }
        } else {
            ImportExport.FrmCustomAlertTransferFailed(sFileName,
                    StringUtils.LOCSTR("script file cannot be opened"), new ImportExport.TransferFailedListener() {
                        @Override
                        public void onCompletion() {
                            if (callback!=null) {
                                callback.onImportFinished(false);
                            }
                        }
                    });
        }
    }
}
