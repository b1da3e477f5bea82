package com.welvitro.collaborator;

import com.welvitro.ccollab.SimpleLargeContentStore;
import com.welvitro.ccollab.binary.ZoomScale;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.CollabServerSession;
import com.welvitro.ccollab.client.HttpClientResponseException;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps downloaded version content and rendered page images in a local store keyed by content MD5,
 * fetching from the server only on a cache miss.
 */
public class ClientContentManager {

	public static String DATA_SERVLET_FORMAT = "data/server?versionid={0}&reviewid={1}";
	public static String DOCUMENT_PAGE_SERVLET_FORMAT = "document?r={0}&v={1}&p={2}&s={3}";

	/**
	 * Volatile so a reset from the config listener is seen by downloading threads; a null session
	 * is rebuilt lazily from the current options on the next cache miss.
	 */
	private volatile CollabServerSession session;
	private final ILargeObjectStore contentCache;

	/**
	 * Callback interface for handling client content.  This is necessary because the
	 * client content exists across the client-server boundary and must be downloaded.
	 * Therefore, clients must not hold files open any longer than they need to to
	 * complete their work, or else the resource will be tied up.
	 */
	public static interface IContentAccessor {
		InputStream getContent() throws IOException;
	}

	private ClientContentManager(ILargeObjectStore contentCache) {
		this.contentCache = contentCache;

		// clear session when config changes
		Collaborator.addConnectionConfigListener(new IConnectionConfigListener() {
			@Override
			public void connectionConfigChanged() {
				// Dropping the session forces the next download to reconnect with the new URL and
				// credentials instead of the stale ones.
				session = null;
			}
		});
	}

	public boolean isCached(String md5) {
		try {
			return contentCache.exists(md5);
		} catch (IOException e) {
			// A store failure is reported as "not cached", so callers fall back to downloading.
			Collaborator.log(e);   // unlikely
			return false;
		}
	}

	/**
	 * Returns a callback interface for the requested content.  The content will be automatically
	 * downloaded if it was not available locally.
	 */
	public IContentAccessor getContent(IVersion version, IProgressMonitor monitor) throws CollabClientServerConnectivityException, IOException, NotAllowedToAccessVersionContentException {
		return getContent(version.getReviewFile().getReviewId(), 
				version.getId(), 
				version.getContentMd5(),
				monitor);
	}

	/**
	 * Returns a callback interface for the requested content.  The content will be automatically
	 * downloaded if it was not available locally.
	 */
	public IContentAccessor getContent(int reviewId,
			int versionId,
			final String md5,
			IProgressMonitor monitor) throws CollabClientServerConnectivityException, IOException, NotAllowedToAccessVersionContentException {
		// The MD5 is the only cache key, so two versions with identical content share one entry
		// and only the first triggers a download.
		if (!contentCache.exists(md5)) {
			// Read once: the config listener may reset the field while this download runs.
			CollabServerSession session = this.session;
			if (session == null) {
				try {
					this.session = session = new CollabServerSession(Collaborator.getOptions(),
							Collaborator.getClientInterface());
				} catch (CollabClientException e) {
					// Any failure to build the session is reported as a missing-URL connectivity
					// error, with the cause's message appended.
					throw new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "Fail to connect to server, " + e.getMessage());
				}
			}
			InputStream serverContent = null;
			try {
				monitor.subTask("Connecting to " + Product.current.getProductName() + " Server");
				try {
					serverContent = session.getPageAsStream(getContentUrl(reviewId, versionId));
				} catch (HttpClientResponseException e) {
					// A forbidden response becomes a checked access exception so callers can tell
					// a permission refusal apart from connectivity or I/O failures.
					if (e.isForbidden()) {
						throw new NotAllowedToAccessVersionContentException(e.getForbiddenReason());
					} else {
						throw e;
					}
				}
				monitor.subTask("Downloading content from " + Product.current.getProductName() + " Server");
				// The store consumes the whole stream here; the finally block closes it whether or
				// not saving succeeds.
				contentCache.save(md5, serverContent, monitor);
			} finally {
				if (serverContent != null) {
					serverContent.close();
				}
			}
		}

		// The accessor opens a fresh stream from the cache on every call, so callers hold the file
		// only as long as they read it.
		return new IContentAccessor() {
			@Override
			public InputStream getContent() throws IOException {
				return ClientContentManager.this.contentCache.load(md5);
			}
		};
	}

	public IContentAccessor getPageContent(IVersion version, 
			int page, 
			ZoomScale scale, 
			IProgressMonitor monitor) throws CollabClientServerConnectivityException,
			IOException,
			NotAllowedToAccessVersionContentException {
		return getPageContent(version.getReviewFile().getReviewId(), 
				version.getId(),
				version.getContentMd5(), 
				page, 
				scale,
				monitor);
	}

	public IContentAccessor getPageContent(int reviewId,
			int versionId,
			final String md5,
			int page,
			ZoomScale scale,
			IProgressMonitor monitor) throws CollabClientServerConnectivityException,
			IOException,
			NotAllowedToAccessVersionContentException {
		final String pageName = getPageName(page, scale);
		// Pages are auxiliary entries under the version's MD5, one per page number and zoom scale,
		// so each scale is downloaded and cached separately.
		if (!contentCache.auxiliaryExists(md5, pageName)) {
			// Read once: the config listener may reset the field while this download runs.
			CollabServerSession session = this.session;
			if (session == null) {
				try {
					this.session = session = new CollabServerSession(Collaborator.getOptions(),
							Collaborator.getClientInterface());
				} catch (CollabClientException e) {
					throw new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "Fail to connect to server, " + e.getMessage());
				}
			}
			InputStream serverContent = null;
			try {
				monitor.subTask("Connecting to " + Product.current.getProductName() + " Server");
				try {
					serverContent = session.getPageAsStream(getPageContentUrl(reviewId, versionId, page, scale));
				} catch (HttpClientResponseException e) {
					if (e.isForbidden()) {
						throw new NotAllowedToAccessVersionContentException(e.getForbiddenReason());
					} else {
						throw e;
					}
				}
				monitor.subTask("Downloading page content from " + Product.current.getProductName() + " Server");
				contentCache.saveAuxiliary(md5, pageName, serverContent, monitor);
			} finally {
				if (serverContent != null) {
					serverContent.close();
				}
			}
		}

		return new IContentAccessor() {
			@Override
			public InputStream getContent() throws IOException {
				return ClientContentManager.this.contentCache.loadAuxiliary(md5, pageName);
			}
		};
	}

	public ILargeObjectStore.IObjectSummary getCacheSummaryEstimate() throws IOException {
		return contentCache.getObjectSummaryEstimate();
	}

	public void clearCache(final IProgressMonitor monitor) throws IOException {
		// The count is only an estimate, so monitor progress may not finish exactly at the total.
		int numObjects = contentCache.getObjectSummaryEstimate().getNumObjects();
		monitor.beginTask("Deleting cached file content", numObjects);
		contentCache.accept(new ILargeObjectStore.ILargeObjectVisitor() {
			@Override
			public boolean visit(String objectKey) throws IOException {
				// Deletes each key during the visit; returning true keeps the walk going over
				// every object.
				contentCache.delete(objectKey);
				monitor.worked(1);
				return true;
			}
		});
		monitor.done();
	}


	/**
	 * The directory must already exist; Collaborator.getContentManager creates it before calling
	 * this.
	 */
	static final ClientContentManager create(File contentCacheDir) throws IOException {
		SimpleLargeContentStore contentCache = new SimpleLargeContentStore(contentCacheDir.getPath());
		contentCache.initialize();
		return new ClientContentManager(contentCache);
	}

	private String getContentUrl(int reviewId, int versionId) {
		// The data URL takes the version id first and the review id second, the reverse of this
		// method's parameter order.
		return Strings.substitute(DATA_SERVLET_FORMAT, new String[] {
				Integer.toString(versionId),
				Integer.toString(reviewId)
		});
	}

	private String getPageContentUrl(int reviewId, int versionId,
			int page, ZoomScale scale) {
		return Strings.substitute(DOCUMENT_PAGE_SERVLET_FORMAT, new String[] {
				Integer.toString(reviewId),
				Integer.toString(versionId),
				Integer.toString(page),
				scale.getLabel()
		});
	}

	/**
	 * Returns the file name to use for the auxiliary cache for a given page 
	 * and zoom scale.
	 */
	public static String getPageName(int pageNumber, ZoomScale scale) {
		// The 100% scale has no suffix, e.g. page 3 gives "img-p3.png", while another scale
		// appends its label after a dash before ".png".
		if (scale == ZoomScale.ONEHUNDRED_PERCENT)
			return "img-p" + pageNumber + ".png";
		else
			return "img-p" + pageNumber + "-" + scale.getLabel() + ".png";
	}

	/**
	 * A singleton accessor for content that is not available.  Upon trying to access
	 * its InputStream, it throws an IOException.  This avoids having to do a bunch
	 * of null-checks wherever the InputStream is needed.
	 */
	public enum NullContentAccessor implements IContentAccessor {
		INSTANCE;

		@Override
		public InputStream getContent() throws IOException {
			throw new IOException("Content not available");
		}
	}
}
