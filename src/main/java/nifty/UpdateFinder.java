/*
 * Works out which values an intended function changes by comparing a before function with an after
 * function, and returns the after function cut down to those values. Keepers passed to
 * Intended.keepOnly do the work: one records every value it is offered, one keeps a single value,
 * and one keeps only the values found to be updated.
 */
package nifty;

import java.util.LinkedHashSet;
import java.util.Set;

public class UpdateFinder {
    private Set<Value> updatedVars;
    
    public Intended findUpdatesFor(Intended pre, Intended post) {
        Set<Value> preDomain = new LinkedHashSet<Value>();
        pre.keepOnly(new Collector(preDomain));
        Set<Value> postDomain = new LinkedHashSet<Value>();
        post.keepOnly(new Collector(postDomain));

        // A value counts as updated if it appears only in post, or if post restricted to it
        // differs from pre restricted to it; for example, pre {x, y} and post {x, y, z} with x
        // changed give {z, x}.
        updatedVars = new LinkedHashSet<Value>();
        for (Value v : postDomain) {
            if (!preDomain.contains(v))
                updatedVars.add(v);
        }
        for (Value v : preDomain) {
            VarFinder vf = new VarFinder(v);
            if (!post.keepOnly(vf).equals(pre.keepOnly(vf)))
                updatedVars.add(v);
        }

        return post.keepOnly(new UpdatedKeeper());
    }
    
    /**
     * Holds the result of the last findUpdatesFor call, and is null before the first call.
     */
    public Set<Value> updatedVars() {
        return updatedVars;
    }
    
    private class VarFinder implements Keeper {
        private Value var;
        
        public VarFinder(Value var) {
            this.var = var;
        }
        
        public boolean keep(Value v) {
            return v.equals(var);
        }
    }
    
    private class Collector implements Keeper {
        private Set<Value> collected;
        
        public Collector(Set<Value> collected) {
            this.collected = collected;
        }
        
        public boolean keep(Value v) {
            collected.add(v);
            return true;
        }
    }
    
    private class UpdatedKeeper implements Keeper {
        public UpdatedKeeper() {
        }
        
        public boolean keep(Value v) {
            return updatedVars.contains(v);
        }
    }
}
