package com.welvitro.scm.impl.tfs;

import com.welvitro.scm.IScmChangelist;

/**
 * A TFS shelveset: pending changes kept on the TFS server. This client does not run TFS, so it
 * makes none; the type is here for the views that list changelists of any SCM.
 */
public abstract class TfsShelveset implements IScmChangelist {
}
