/*
 * Provides two ways to convert an object to a requested type, each returning null when it cannot:
 * a plain instance check, or an instance check followed by Eclipse's adapter lookup.
 */
package com.welvitro.collaborator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;

public enum PlatformUtils {;
	
	
	public static enum CastStrategy {
		INSTANCEOF {
			// A null source gives null, because isInstance(null) is false.
			public <T> T cast(Object sourceObject, Class<T> type) {
				if (type.isInstance(sourceObject)) {
					return type.cast(sourceObject);
				} else {
					return null;
				}
			}
		}, 
		/**
		 * Steps run in this order: direct instance, the object's own getAdapter, then the global
		 * adapter manager. PlatformObject skips the last step because its getAdapter already
		 * consults that manager. Each adapter result is type-checked before it is returned.
		 */
		ADAPT {
			public <T> T cast(Object sourceObject, Class<T> type) {
				if (sourceObject == null) {
					return null;
				} 
				if (type.isInstance(sourceObject)) {
					return type.cast(sourceObject);
				} 
				if (sourceObject instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable)sourceObject;
					Object result = adaptable.getAdapter(type);
					if (type.isInstance(result)) {
						return type.cast(result);
					}
				} 
				if (!(sourceObject instanceof PlatformObject)) {
					Object result = Platform.getAdapterManager().getAdapter(sourceObject, type);
					if (type.isInstance(result)) {
						return type.cast(result);
					}
				}
				
				return null;     
			}
		}
		;
		
		
		
		public abstract <T> T cast(Object sourceObject, Class<T> type);
	}
}
