// Stand-in for the host's API: where the host looks up class resources.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
}
