package com.welvitro.jface;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;

/**
 * The context menu actions of a viewer whose elements are of several types: every provider added
 * for a type that all selected elements are instances of contributes its actions, in the order the
 * providers were added.
 */
public class MultiActionProvider {
    /**
     * Parallel lists in the order added. A type may be added again, and each of its providers
     * contributes.
     */
    private final List<Class<?>> types = new ArrayList<Class<?>>();
    private final List<IActionProvider<?>> providers = new ArrayList<IActionProvider<?>>();

    public MultiActionProvider() {
    }

    public <T> void add(Class<T> type, IActionProvider<T> provider) {
        types.add(type);
        providers.add(provider);
    }

    @SuppressWarnings("unchecked")
    List<? extends IAction> getActions(List<?> elements) {
        List<IAction> actions = new ArrayList<IAction>();
        // With no selection every type would match, since allInstances is true on an empty list.
        if (elements.isEmpty()) {
            return actions;
        }
        for (int i = 0; i < types.size(); i++) {
            if (allInstances(types.get(i), elements)) {
                // The unchecked cast holds: every element is an instance of the provider's type.
                List<? extends IAction> provided = ((IActionProvider<Object>) providers.get(i)).getActions((List<Object>) elements);
                // A provider may return null for no actions.
                if (provided != null) {
                    actions.addAll(provided);
                }
            }
        }
        return actions;
    }

    private static boolean allInstances(Class<?> type, List<?> elements) {
        for (Object element : elements) {
            if (!type.isInstance(element)) {
                return false;
            }
        }
        return true;
    }
}
