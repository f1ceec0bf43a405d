// Stand-in for the model base class of the maker's ad SDK (ru.pelraro.android.adman.models;
// not here). Written for this project from its callers (Banner, Section), which use nothing of it
// but the type.
package ru.pelraro.android.adman.models;

public abstract class AbstractModel {
}
