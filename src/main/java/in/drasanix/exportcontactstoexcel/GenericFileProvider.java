/*
 * Empty FileProvider subclass that app components can reference by its own name.
 */
package in.drasanix.exportcontactstoexcel;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
