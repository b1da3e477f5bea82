/*
 * Turns calls on the API group interfaces into server operations through dynamic proxies that
 * share one JsonClient. Each proxy method's name, prefixed by its group path, becomes the op, and
 * its arguments become a JSON array. The server's result is converted back to the method's
 * declared return type.
 */
package com.welvitro.collaborator.json.api;

import com.google.gson.JsonArray;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The server's JSON API, grouped as the server groups it. Each group is an interface whose
 * methods are the operations, named "group.subgroup.method" on the wire; a method that returns
 * another "...Api" interface opens a subgroup.
 */
public class CollaboratorJsonApi {
    private final JsonClient client;

    public CollaboratorJsonApi(JsonClient client) {
        this.client = client;
    }

    public ReviewApi reviewApi() {
        return group(ReviewApi.class, "reviewApi");
    }

    public UserApi userApi() {
        return group(UserApi.class, "userApi");
    }

    public CommandsApi commandsApi() {
        return group(CommandsApi.class, "commandsApi");
    }

    public SystemAdminApi systemAdminApi() {
        return group(SystemAdminApi.class, "systemAdminApi");
    }

    private <T> T group(Class<T> type, final String prefix) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                String op = prefix + "." + method.getName();
                // Opening a subgroup makes no server call: a method named x that returns a ...Api
                // interface, called on the proxy with prefix reviewApi, yields a proxy with prefix
                // reviewApi.x.
                if (method.getReturnType().isInterface() && method.getReturnType().getSimpleName().endsWith("Api")) {
                    return group(method.getReturnType(), op);
                }
                // Object methods such as toString run on the handler itself instead of going to
                // the server.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                JsonArray jsonArgs = new JsonArray();
                // args is null for a method without parameters, which then sends an empty array.
                if (args != null) {
                    for (Object arg : args) {
                        jsonArgs.add(JsonUtils.toJson(arg));
                    }
                }
                return JsonUtils.fromJson(client.call(op, jsonArgs), method.getGenericReturnType());
            }
        }));
    }
}
