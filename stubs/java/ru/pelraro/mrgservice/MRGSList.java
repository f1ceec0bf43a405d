// Stand-in for the list of the maker's service SDK (ru.pelraro.mrgservice.MRGSList; the SDK's core
// is not here). Written for this project from its callers: an array list.
package ru.pelraro.mrgservice;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
}
