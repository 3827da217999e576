// Stand-in for the platform's operation service: runs an entity operation's plug-ins and validators, then stores or deletes (a donothing operation neither).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * Runs an operation against the in-memory Store: the operation's type, set fields and plug-in
 * class names come from host metadata JSON, and the plug-ins and their validators run in a fixed
 * event order. Each store write pushes an undo step onto a per-thread list instead of joining a
 * database transaction.
 */
public class OperationServiceHelper {
    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);
    // Undo steps of the store writes of the running operation and the operations nested in it, newest last.
    private static final ThreadLocal<List<Runnable>> UNDO = ThreadLocal.withInitial(ArrayList::new);
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static OperationResult executeOperate(String key, String entityNumber, DynamicObject[] objs,
            OperateOption option) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : objs == null ? new DynamicObject[0] : objs) {
            if (obj != null) {
                list.add(obj);
            }
        }
        return run(key, entityNumber, list, option, new OperationResult());
    }

    public static OperationResult executeOperate(String key, String entityNumber, Object[] pkIds,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pkIds == null ? new Object[0] : pkIds) {
            DynamicObject obj = pk == null ? null : Store.get(entityNumber, pk);
            if (obj == null) {
                fail(result, pk, "record " + pk + " of " + entityNumber + " not found");
            } else {
                list.add(obj);
            }
        }
        return run(key, entityNumber, list, option, result);
    }

    private static OperationResult run(String key, String entity, List<DynamicObject> objs, OperateOption option,
            OperationResult result) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<DynamicObject> batch = objs;
        List<DynamicObject> done = new ArrayList<>();
        List<Runnable> undo = UNDO.get();
        int[] depth = DEPTH.get();
        depth[0]++;
        int mark = -1;
        boolean delete = false;
        boolean doNothing = false;
        boolean committed = false;
        String outcome = "done";
        try {
            MainEntityType type = Metadata.entity(entity);
            JSONObject ops = type == null ? null : type.getOperations();
            JSONObject op = ops == null ? null : ops.getJSONObject(key);
            if (op == null) {
                outcome = "operation " + key + " not found";
                failAll(result, batch, outcome);
                return result;
            }
            String kind = op.getString("type");
            delete = "delete".equals(kind);
            doNothing = "donothing".equals(kind);
            // A status operation (disable, say) sets the fields its metadata names ("set") before storing.
            JSONObject set = op.getJSONObject("set");
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            JSONArray names = op.getJSONArray("plugins");
            for (int i = 0; names != null && i < names.size(); i++) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class
                        .forName(names.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setContext(opt, result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<>());
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(addValidators));

            // New objects and entry rows get ids before the validators (which tell rows apart by id), yet count as
            // not from the store until the operation ends.
            if (!delete && !doNothing) {
                ORM orm = ORM.create();
                batch.forEach(o -> assignIds(o, entity, orm));
            }
            // Validators: a row with a message leaves the batch; its message is already in the result.
            List<ExtendedDataEntity> rows = wrap(batch);
            for (AbstractValidator validator : addValidators.getValidators()) {
                if (rows.isEmpty()) {
                    break;
                }
                validator.setContext(result, rows.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                rows.removeIf(validator::hasError);
            }
            batch = unwrap(rows);
            if (batch.isEmpty()) {
                outcome = "nothing valid";
                return result;
            }

            BeforeOperationArgs before = new BeforeOperationArgs(rows);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.cancel) {
                    String msg = before.getCancelMessage();
                    outcome = msg == null || msg.isBlank() ? "operation " + key + " cancelled" : msg;
                    result.setMessage(outcome);
                    failAll(result, batch, outcome);
                    return result;
                }
            }
            batch = unwrap(before.getValidExtDataEntities());

            mark = undo.size();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(batch.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            batch = begin.getDataEntities() == null ? new ArrayList<>() : Arrays.asList(begin.getDataEntities());
            for (DynamicObject obj : batch) {
                if (doNothing) {
                    done.add(obj);
                    continue;
                }
                Object pk = obj.getPkValue();
                DynamicObject old = pk == null ? null : Store.get(entity, pk);
                if (delete) {
                    if (pk == null || !Store.delete(entity, pk)) {
                        fail(result, pk, "record " + pk + " of " + entity + " not found");
                        continue;
                    }
                } else {
                    if (set != null) {
                        set.forEach(obj::set);
                    }
                    boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
                    Store.save(obj);
                    obj.getDataEntityState().setFromDatabase(fromDatabase);
                }
                Object storedPk = obj.getPkValue();
                undo.add(old == null ? () -> Store.delete(entity, storedPk) : () -> Store.save(old));
                done.add(obj);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, done.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(end);
            }
            committed = true;
            done.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
            AfterOperationArgs after = new AfterOperationArgs(key, wrap(done));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
        } catch (Exception ex) {
            // A plug-in failure ends the operation: before the commit its writes (nested ones too) are undone.
            String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            outcome = "failed: " + msg;
            if (committed) {
                fail(result, null, msg);
            } else {
                // Rollback replays, newest first, the undo steps recorded since this call's mark,
                // including writes of nested operations that already returned. Each step either
                // deletes a new record or saves back the object read before the write.
                for (int i = undo.size() - 1; mark >= 0 && i >= mark; i--) {
                    undo.remove(i).run();
                }
                done.clear();
                failAll(result, batch, msg);
            }
        } finally {
            if (!delete && !doNothing) {
                done.forEach(o -> o.getDataEntityState().setFromDatabase(true));
            }
            // Only the outermost operation on the thread empties the undo list, so a failing outer
            // operation can still undo a nested operation's writes.
            if (--depth[0] == 0) {
                undo.clear();
            }
            LOG.info("operation {} of {}: {} record(s), succeeded {}, {} error(s), {}", key, entity, objs.size(),
                    result.getSuccessPkIds(), result.getAllErrorInfo().size(), outcome);
        }
        return result;
    }

    private static void assignIds(DynamicObject obj, String entity, ORM orm) {
        Object id = obj.get("id");
        if (id == null || id.toString().isEmpty() || "0".equals(id.toString())) {
            obj.set("id", orm.genLongId(entity));
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row, entity, orm);
                }
            }
        }
    }

    private static List<ExtendedDataEntity> wrap(List<DynamicObject> objs) {
        List<ExtendedDataEntity> rows = new ArrayList<>(objs.size());
        objs.forEach(o -> rows.add(new ExtendedDataEntity(o)));
        return rows;
    }

    private static List<DynamicObject> unwrap(List<ExtendedDataEntity> rows) {
        List<DynamicObject> objs = new ArrayList<>(rows.size());
        rows.forEach(r -> objs.add(r.getDataEntity()));
        return objs;
    }

    private static void failAll(OperationResult result, List<DynamicObject> objs, String message) {
        if (objs.isEmpty()) {
            fail(result, null, message);
        }
        objs.forEach(o -> fail(result, o.getPkValue(), message));
    }

    private static void fail(OperationResult result, Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pk);
        info.setMessage(message);
        result.addErrorInfo(info);
    }
}
