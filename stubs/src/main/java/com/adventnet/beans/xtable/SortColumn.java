// Stand-in for the table-bean framework's sort column type (com.adventnet.beans.xtable.SortColumn); only passed around as a type.
package com.adventnet.beans.xtable;

public class SortColumn {
}
