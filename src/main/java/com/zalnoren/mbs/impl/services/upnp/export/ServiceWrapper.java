/*
 * Pooled wrapper whose equality and hash follow the identity of the wrapped ExportedService.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.util.pool.ObjectCreator;

class ServiceWrapper implements ObjectCreator {
    private ExportedService service;

    public Object getInstance() {
       return new ServiceWrapper();
    }

    /**
     * An empty wrapper equals nothing, not even itself; a non-wrapper argument throws
     * ClassCastException.
     */
    public boolean equals(Object obj) {
        return (service != null &&
                service == ((ServiceWrapper)obj).service);
    }

    public int hashCode() {
        return service != null ?
                System.identityHashCode(service) :
                0;
    }

    public void setService(ExportedService service){
        this.service = service;
    }

}
