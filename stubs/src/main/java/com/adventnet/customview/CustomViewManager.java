// Stand-in for the framework's table view manager type (com.adventnet.customview.CustomViewManager); no bean of it is served.
package com.adventnet.customview;

public interface CustomViewManager {
}
