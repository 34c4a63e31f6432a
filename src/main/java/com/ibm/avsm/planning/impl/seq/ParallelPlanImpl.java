/*
 * Holds a plan as an ordered list of operation steps, then a set of nested core plans, then
 * another ordered list of steps; the operations inside one step are kept in a set so they can run
 * together. The prepend and append methods build the prefix and suffix, and the getters create
 * empty collections on first use. Most configuration setters store a value and push it down
 * recursively into the core plans. During execution the root plan, created by
 * planExecutionAboutToStart, holds a CountDownLatch sized to its non-stale operations. Each
 * completed or cancelled step counts down the latch of the plan's ancestor, and waitForAllSteps
 * blocks on it. setStaleOperations marks operations stale from the violations carried by an
 * InvalidPlacementException.
 */
package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.CycleResolution;
import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.NonEvacuatedVeViolation;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.ParallelPlan;
import com.ibm.avsm.planning.iface.PlacedVeViolation;
import com.ibm.avsm.planning.iface.ResilientPlan;
import com.ibm.avsm.planning.iface.UnplacedVeViolation;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.planning.operation.common.iface.PlaceVEOperation;
import com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnplaceVEOperation;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperation;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.handler.RegisteredHandler;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.iface.RegisteredOperationFilter;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * A plan made of a prefix of operation sets, a set of nested core plans and a suffix of operation sets.
 */
public class ParallelPlanImpl extends PlanImpl implements ParallelPlan, ResilientPlan {

  /**
   * Repeated recursiveLevel times to indent nested plans in toString; level 2 gives "$ $$ $".
   */
  private static final String RECURSIVE_TAB = "$ $";
  /**
   * Resolutions owned by this plan alone; getCycleResolutions returns them merged with those of
   * every core plan.
   */
  private final Set<CycleResolution> myCycleResolutions = new HashSet<CycleResolution>();
  /**
   * Nesting depth, used for indentation; level 0 makes the plan its own ancestor in the short
   * constructor.
   */
  private final int recursiveLevel;
  /**
   * The first sequence of plan steps.
   */
  private List<Set<Operation>> planPrefix;
  /**
   * Nested plans placed between prefix and suffix; null until a constructor, addCore, addCores or
   * getCorePlans creates it.
   */
  private Set<ParallelPlan> corePlans;
  /**
   * The last sequence of plan steps.
   */
  private List<Set<Operation>> planSuffix;
  /**
   * Null until planExecutionAboutToStart runs on the root, so no step may report and no caller may
   * wait before then; only the ancestor's latch is ever counted down or awaited.
   */
  private CountDownLatch myLatch;
  private Object myPlanOptimizationTask = null;
  private PEEvacuationPlan evacPlan;
  private Environment validationEnvironment;
  /**
   * Plan whose latch this plan's step callbacks count down; a root points to itself, and the full
   * constructor points its direct cores at itself.
   */
  private ParallelPlanImpl myAncestor = null;
  /**
   * Stored only; read back through isFullyParallel.
   */
  private boolean fullyParallel = false;
  /**
   * Set only by planExecutionAboutToStart on the root and returned by waitForAllSteps.
   */
  private boolean allStepsAreStale = false; // no Ensemble state change required.
  /**
   * Read from the job's INSTANCE_NUMBER property when the plan is constructed.
   */
  private Integer instanceNumber;

  /**
   * Each plan class sets the inherited CLASSNAME used for logging.
   */
  static {
    // CLASSNAME becomes "ParallelPlanImpl@#@" and is prefixed to METHOD names in log messages.
    sCLASS = ParallelPlanImpl.class;
    CLASSNAME = sCLASS.getSimpleName() + "@#@";
  }

  @Override
  public String toString() {
    // Indentation grows with nesting, so nested core plans print further to the right than their
    // parent.
    String leftTab = "";
    for (int index = 0; index < recursiveLevel; index++) {
      leftTab = leftTab + RECURSIVE_TAB;
    }

    StringBuffer sb = new StringBuffer();
    sb.append("Plan id: " + this.getPlanId() + "\n");
    sb.append("Plan context: " + this.getContext() + "\n");
    sb.append(leftTab + " -> " + " planPrefix=\n" + leftTab + ParallelPlanImpl.printListOfSet(planPrefix, "\n" + leftTab) + "\n NextPrefixSet=");
    sb.append(leftTab + " -> " + " planSuffix=\n" + leftTab + ParallelPlanImpl.printListOfSet(planSuffix, "\n" + leftTab) + "\n NextSufixSet=");
    if (this.corePlans != null && this.corePlans.size() > 0) {
      sb.append(leftTab + " -> " + " #corePlan is " + this.corePlans.size() + "\n");
      for (ParallelPlan nextCorePlan : this.corePlans) {
        // Each core prints through its own toString, which applies its own recursiveLevel
        // indentation.
        sb.append(leftTab + " -> " + " next Core plan =\n" + leftTab + nextCorePlan.toString() + "\n");
      }
    }
    sb.append("\nPlan coverage: [" + this.getPlanCoverage() + "]");
    return sb.toString();
  }

  /**
   * Copies the task, evacuation plan and validation environment by direct assignment, so unlike
   * the setters nothing is pushed into core plans; base class state is copied last.
   */
  public void inheritState(ParallelPlanImpl dummyPlan) {
    this.myPlanOptimizationTask = dummyPlan.getPlanOptimizationTask();
    this.evacPlan = dummyPlan.getTargetEvacuationPlan();
    this.validationEnvironment = dummyPlan.getValidationEnvironment();
    super.inheritState(dummyPlan);
  }

  /**
   * Prints each step through SetUtil, followed by a "Next set:" marker that also comes after the
   * last step; a null list prints as an empty string.
   */
  public static String printListOfSet(final List<Set<Operation>> listOfSets, final String delimiter) {
    final StringBuffer sb = new StringBuffer();
    if (listOfSets != null) {
      for (final Set<?> nextSet : listOfSets) {
        sb.append(SetUtil.stringify(nextSet, delimiter));
        sb.append("\nNext set:");
      }
    }
    return sb.toString();
  }

  /**
   * targetPlacement and env are not stored here. Only level 0 makes the plan its own ancestor; at
   * other levels myAncestor stays null until setAncestor. setContext runs before any core exists,
   * so it reaches this plan only. Construction fails if the context cannot supply the instance
   * number.
   */
  public ParallelPlanImpl(final ResilientPlacement targetPlacement, final Environment env, final Context ctx, final int recursiveLevel) {
    super();
    this.setNextPlanId();
    this.setContext(ctx);
    this.recursiveLevel = recursiveLevel;
    if (recursiveLevel == 0) {
      this.myAncestor = this;
    }
    this.setInstanceNumber(ctx);
  }

  /**
   * Keeps the caller's lists and core set themselves, so later changes through either reference
   * are shared. This plan becomes its own ancestor whatever its level, and each direct core is
   * pointed at it.
   */
  public ParallelPlanImpl(final List<Set<Operation>> planPrefix,
                          final List<Set<Operation>> planSuffix,
                          final Set<ParallelPlan> corePlans,
                          final ResilientPlacement targetPlacement,
                          final Environment env,
                          final Context ctx,
                          final int recursiveLevel) {
    this(targetPlacement, env, ctx, recursiveLevel);
    this.planPrefix = planPrefix;
    this.planSuffix = planSuffix;
    this.corePlans = corePlans;
    this.myAncestor = this;
    this.setInstanceNumber(ctx);
    // Every core must be a ParallelPlanImpl, otherwise the cast throws ClassCastException.
    if (corePlans != null) {
      for (final ParallelPlan nextCore : corePlans) {
        ((ParallelPlanImpl) nextCore).setAncestor(this);
      }
    }
  }

  /**
   * Wraps the operation in its own one-element step, so it runs alone before every existing prefix
   * step.
   */
  public void prependToPrefix(final Operation op) {
    if (op == null) {
      throw new RuntimeException("null operation!");
    }
    final Set<Operation> nextSet = new HashSet<Operation>();
    nextSet.add(op);
    this.prependToPrefix(nextSet);
  }

  /**
   * Wraps the set as a single step placed ahead of the existing prefix.
   */
  public void prependToPrefix(final Set<Operation> toBePrependedSet) {
    final List<Set<Operation>> prefix = new ArrayList<Set<Operation>>();
    prefix.add(toBePrependedSet);
    this.prependToPrefix(prefix);
  }

  /**
   * Removes from the prefix the unplace operation matching each unencapsulate operation, then prepends the set.
   */
  public void prependReplaceInPrefix(final Set<Operation> toBePrependedSet) {
    // Requires an existing prefix, because the loop below reads planPrefix directly.
    final String METHOD = "prependAndReplaceInPrefix";
    // The label lets the method move on to the next unencapsulate operation as soon as its unplace
    // is removed. Leaving right after remove also means the modified set is not iterated again.
    opLoop: for (final Operation nextOp : toBePrependedSet) {
      // The check runs per element, so a wrong type throws after earlier elements may already have
      // removed their unplace operations.
      if (!(nextOp instanceof UnEncapsulateVEOperation)) {
        throw new RuntimeException(METHOD + " invoked with non unencapsulate operation! " + nextOp);
      }
      final VirtualEntityID nextVeid = (VirtualEntityID) nextOp.getParam(ParamNames.VEID_PARAM).getValue();
      for (final Set<Operation> nextPrefixSet : this.planPrefix) {
        for (final Operation nextPrefixOp : nextPrefixSet) {
          // Every prefix operation must carry a VEID parameter, or getParam(...).getValue() fails.
          final VirtualEntityID nextPrefixVeid = (VirtualEntityID) nextPrefixOp.getParam(ParamNames.VEID_PARAM).getValue();
          // Only the first matching unplace is removed; a step left empty by the removal stays in
          // the prefix.
          if (nextPrefixVeid.equals(nextVeid) && nextPrefixOp instanceof UnplaceVEOperation) {
            nextPrefixSet.remove(nextPrefixOp);
            continue opLoop;
          }
        }
      }
      // A missing unplace is only logged, and the operation is still prepended below.
      sLOGGER.severe(METHOD + " unplace op corresponding to " + nextOp + " was not found in prefix!");
    }
    this.prependToPrefix(toBePrependedSet);
  }

  /**
   * The caller's list becomes the prefix and has the old steps appended to it. For example, prefix
   * [B, C] with [A] prepended gives [A, B, C]. With no prefix yet, the list is adopted as it is.
   */
  public void prependToPrefix(final List<Set<Operation>> prependedPrefixList) {
    if (this.planPrefix == null) {
      this.planPrefix = prependedPrefixList;
      return;
    }
    prependedPrefixList.addAll(this.planPrefix);
    this.planPrefix = prependedPrefixList;
    return;
  }

  /**
   * Adds the operation as a new one-element step after every existing prefix step.
   */
  public void appendToPrefix(final Operation op) {
    if (op == null) {
      throw new RuntimeException("null operation!");
    }
    final Set<Operation> nextSet = new HashSet<Operation>();
    nextSet.add(op);
    this.appendToPrefix(nextSet);
  }

  public void appendToPrefix(final Set<Operation> nextSet) {
    final List<Set<Operation>> prefix = new ArrayList<Set<Operation>>();
    prefix.add(nextSet);
    this.appendToPrefix(prefix);
  }

  public void appendToSuffix(final Set<Operation> nextSet) {
    final List<Set<Operation>> appendSet = new ArrayList<Set<Operation>>();
    appendSet.add(nextSet);
    this.appendToSuffix(appendSet);
  }

  /**
   * Creates the suffix on first use, then adds the steps after the existing ones.
   */
  private void appendToSuffix(final List<Set<Operation>> appendSet) {
    if (this.planSuffix == null) {
      this.planSuffix = new ArrayList<Set<Operation>>();
    }
    this.planSuffix.addAll(appendSet);
  }

  /**
   * Creates the prefix on first use, then adds the steps after the existing ones.
   */
  public void appendToPrefix(final List<Set<Operation>> appendSet) {
    if (this.planPrefix == null) {
      this.planPrefix = new ArrayList<Set<Operation>>();
    }
    this.planPrefix.addAll(appendSet);
  }

  public void prependToSuffix(final Operation op) {
    if (op == null) {
      throw new RuntimeException("null operation!");
    }
    final Set<Operation> nextSet = new HashSet<Operation>();
    nextSet.add(op);
    this.prependToSuffix(nextSet);
  }

  public void prependToSuffix(final Set<Operation> nextSet) {
    final List<Set<Operation>> suffix = new ArrayList<Set<Operation>>();
    suffix.add(nextSet);
    this.prependToSuffix(suffix);
  }

  /**
   * The caller's list becomes the suffix, with the old steps appended after its own. The empty
   * suffix is created first so that addAll always has a list to copy.
   */
  public void prependToSuffix(final List<Set<Operation>> suffix) {
    if (this.planSuffix == null) {
      this.planSuffix = new ArrayList<Set<Operation>>();
    }
    suffix.addAll(this.planSuffix);
    this.planSuffix = suffix;
  }

  /**
   * Adding a core equal to one already present has no effect because of set semantics. Unlike the
   * full constructor, this does not set the core's ancestor.
   */
  public void addCore(final ParallelPlan core) {
    if (this.corePlans == null) {
      this.corePlans = new HashSet<ParallelPlan>();
    }
    this.corePlans.add(core);
  }

  public void addCores(final Set<ParallelPlan> cores) {
    if (this.corePlans == null) {
      this.corePlans = new HashSet<ParallelPlan>();
    }
    // A null argument still leaves an empty core set behind.
    if (cores != null) {
      this.corePlans.addAll(cores);
    }
  }

  @Override
  /**
   * Don't synchronize, just return.
   */
  public Set<ParallelPlan> getCorePlans() {
    // Never returns null; the returned set is the live field, so changes made by a caller alter
    // the plan.
    if (this.corePlans == null) {
      this.corePlans = new HashSet<ParallelPlan>();
    }
    return this.corePlans;
  }

  /**
   * Returns the live list, created empty on first use.
   */
  public List<Set<Operation>> getPrefix() {
    if (this.planPrefix == null) {
      this.planPrefix = new ArrayList<Set<Operation>>();
    }
    return this.planPrefix;
  }

  /**
   * Returns the live list, created empty on first use.
   */
  public List<Set<Operation>> getSuffix() {
    if (this.planSuffix == null) {
      this.planSuffix = new ArrayList<Set<Operation>>();
    }
    return this.planSuffix;
  }

  /**
   * Consolidates all of the operations into one list: the prefix, then the core plans depth first, then the suffix.
   * 
   * @return a list of all of the operations in the plan.
   */
  @Override
  @Deprecated
  public List<Operation> getSerializedOperations() {
    return this.serializeOperations();
  }

  @Override
  public Set<Operation> getOperations() {
    // Collecting into a HashSet drops step order and merges equal operations.
    final HashSet<Operation> allOps = new HashSet<Operation>();
    allOps.addAll(this.getPrefixSet());
    allOps.addAll(this.getSuffixSet());
    for (final ParallelPlan nextCore : this.getCorePlans()) {
      allOps.addAll(nextCore.getOperations());
    }
    // Every operation, including those a core plan has just linked to itself, is linked again to
    // this plan. The cast requires every operation to be a BasicOperation.
    for (final Operation nextOp : allOps) {
      ((BasicOperation) nextOp).linkToPlan(this);
    }
    return allOps;
  }

  /**
   * Builds prefix steps in list order, then each core's serialized operations in core set order,
   * then suffix steps. Order within a step follows set iteration, and null or empty steps are
   * skipped.
   */
  private List<Operation> serializeOperations() {
    final List<Operation> sequence = new ArrayList<Operation>();
    if (this.planPrefix != null) {
      for (final Set<Operation> nextSet : this.planPrefix) {
        if (nextSet != null && nextSet.size() > 0) {
          sequence.addAll(nextSet);
        }
      }
    }
    if (this.getCorePlans() != null) {
      for (final ParallelPlan nextCore : this.getCorePlans()) {
        if (nextCore != null) {
          sequence.addAll(nextCore.getSerializedOperations());
        }
      }
    }
    if (this.planSuffix != null) {
      for (final Set<Operation> nextSet : this.planSuffix) {
        if (nextSet != null && nextSet.size() > 0) {
          sequence.addAll(nextSet);
        }
      }
    }
    // Unlike getOperations, only operations that have no containing plan yet are linked here.
    for (final Operation nextOp : sequence) {
      if (nextOp.getContainingPlan() == null) {
        ((BasicOperation) nextOp).linkToPlan(this);
      }
    }
    return sequence;

  }

  /**
   * Counts distinct operations across prefix, suffix and all cores; this also relinks every
   * operation to this plan.
   */
  public int length() {
    return this.getOperations().size();
  }

  /**
   * A null set is ignored.
   */
  public void addCycleResolutions(final Set<CycleResolution> addionalSet) {
    if (addionalSet != null) {
      this.myCycleResolutions.addAll(addionalSet);
    }
  }

  public void addCycleResolutions(final CycleResolution newResolution) {
    final Set<CycleResolution> tmpSet = new HashSet<CycleResolution>();
    tmpSet.add(newResolution);
    this.addCycleResolutions(tmpSet);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.avsm.planning.iface.Plan#getCycleResolutions()
   */
  @Override
  public Set<CycleResolution> getCycleResolutions() {
    // Builds a fresh set on every call, merging this plan's resolutions with those of every core
    // plan at any depth.
    final Set<CycleResolution> allTheResolutions = new HashSet<CycleResolution>();
    allTheResolutions.addAll(this.myCycleResolutions);
    for (final ParallelPlan corePlan : this.getCorePlans()) {
      allTheResolutions.addAll(corePlan.getCycleResolutions());
    }
    return allTheResolutions;
  }

  /**
   * @return the total number of operations in the plan, core plans included.
   */
  public int size() {
    return this.getOperations().size();
  }

  /**
   * One count per finished operation, taken from the ancestor's latch so that nested plans release
   * the root's waiters.
   */
  public void stepCompleted(final Operation theOp) {
    final String METHOD = CLASSNAME + ".stepCompleted";
    sLOGGER.severe(METHOD + " for theOp=" + theOp + " preceding value of myLatch= " + this.myAncestor.myLatch.getCount() + " thread name="
                   + Thread.currentThread().getName());
    this.myAncestor.myLatch.countDown();
  }

  /**
   * A cancelled step counts down just like a completed one, so cancellation cannot leave waiters
   * blocked.
   */
  @Override
  public void stepCancelled(final Operation theOp) {
    final String METHOD = CLASSNAME + ".stepCancelled";
    sLOGGER.severe(METHOD + " for theOp=" + theOp + " preceding value of myLatch= " + this.myAncestor.myLatch.getCount() + " thread name="
                   + Thread.currentThread().getName());
    this.myAncestor.myLatch.countDown();
  }

  /**
   * Waits until every non stale step of the root plan has completed or been cancelled.
   * 
   * @return true if all steps were stale.
   */
  public boolean waitForAllSteps() throws InterruptedException {
    // Call on the root, because allStepsAreStale is set only there; on a sub plan this returns
    // false.
    final String METHOD = CLASSNAME + ".waitForAllSteps";
    sLOGGER.severe(METHOD + " start value of myLatch= " + this.myAncestor.myLatch.getCount() + " thread name=" + Thread.currentThread().getName());
    // Blocks until the latch reaches zero; an interrupt propagates as InterruptedException.
    this.myAncestor.myLatch.await();
    sLOGGER.severe(METHOD + " after myLatch await. thread name=" + Thread.currentThread().getName());
    return this.allStepsAreStale;
  }

  /**
   * Example: with 5 operations of which 2 are stale, the latch starts at 3, and three
   * stepCompleted or stepCancelled calls release waitForAllSteps. With all 5 stale the latch
   * starts at 0, waiting returns at once and allStepsAreStale is true. An empty plan also gets a
   * latch of 0, but the flag stays false.
   */
  public void planExecutionAboutToStart() {
    final String METHOD = CLASSNAME + ".planExecutionAboutToStart";
    sLOGGER.info(METHOD + " about to create the latch with size= " + this.size() + " - stale count=" + this.getStaleCount() + " thread name="
                 + Thread.currentThread().getName());
    // only the root plan holds the latch; sub plans count down on it
    if (this.myAncestor != this) {
      throw new RuntimeException(" a sub plan could not be started by itself! " + this + " ancestor=" + this.myAncestor);
    }
    this.myLatch = new CountDownLatch(this.size() - this.getStaleCount());
    if (this.size() > 0 && this.size() == this.getStaleCount()) {
      this.allStepsAreStale = true;
    }

  }

  /**
   * Counts operations whose status is STALE across the whole nested plan; it calls getOperations,
   * so every operation is relinked to this plan.
   */
  private int getStaleCount() {
    final String METHOD = CLASSNAME + ".getStaleCount";
    int count = 0;
    for (final Operation nextOp : this.getOperations()) {
      if (nextOp.getStatus() == Operation.OperationStatus.STALE) {
        ++count;
        sLOGGER.info(METHOD + " stale count is now " + count + " latest state op=" + nextOp);
      }
    }
    return count;
  }

  /**
   * Flattens the prefix list of sets of operations to a set of operations.
   */
  public Set<Operation> getPrefixSet() {
    return this.getFlatSet(this.planPrefix);
  }

  /**
   * Flattens the suffix list of sets of operations to a set of operations.
   */
  public Set<Operation> getSuffixSet() {
    return this.getFlatSet(this.planSuffix);
  }

  /**
   * A null list gives an empty set; a null step inside the list makes addAll throw
   * NullPointerException.
   */
  private <E> Set<E> getFlatSet(final List<Set<E>> listOfSets) {
    final Set<E> theSet = new HashSet<E>();
    if (listOfSets != null) {
      for (final Set<E> nextSet : listOfSets) {
        theSet.addAll(nextSet);
      }
    }
    return theSet;
  }

  /**
   * Synchronizes on each plan in turn while it recurses through the cores.
   */
  @Override
  public synchronized void setAssociatedTask(final Object pot) {
    final String METHOD = CLASSNAME + "setAssociatedTask";
    this.myPlanOptimizationTask = pot;
    if (this.corePlans != null) {
      for (final ParallelPlan nextCore : this.corePlans) {
        nextCore.setAssociatedTask(pot);
      }
    }
    sLOGGER.info(METHOD + " myPlanOptTask=" + this.myPlanOptimizationTask);
  }

  /**
   * Like the other setters below, this sets the value on this plan and then on each existing core,
   * at any depth; cores added later do not receive it.
   */
  @Override
  public void setPreOrderedAvailableHandlers(final List<RegisteredHandler> rhSet) {
    super.setPreOrderedAvailableHandlers(rhSet);
    if (this.corePlans != null) {
      for (final ParallelPlan nextCore : this.corePlans) {
        ((ParallelPlanImpl) nextCore).setPreOrderedAvailableHandlers(rhSet);
      }
    }
  }

  @Override
  public void setPostOrderedAvailableHandlers(final List<RegisteredHandler> rhSet) {
    super.setPostOrderedAvailableHandlers(rhSet);
    if (this.corePlans != null) {
      for (final ParallelPlan nextCore : this.corePlans) {
        ((ParallelPlanImpl) nextCore).setPostOrderedAvailableHandlers(rhSet);
      }
    }
  }

  @Override
  public void setOrderedOperationFilters(final List<RegisteredOperationFilter> rofList) {
    super.setOrderedOperationFilters(rofList);
    if (this.corePlans != null) {
      for (final ParallelPlan nextCore : this.corePlans) {
        ((ParallelPlanImpl) nextCore).setOrderedOperationFilters(rofList);
      }
    }
  }

  /**
   * When called from the constructor, no core exists yet, so only this plan receives the context.
   */
  @Override
  public void setContext(final Context ctx) {
    super.setContext(ctx);
    if (this.corePlans != null) {
      for (final ParallelPlan nextCore : this.corePlans) {
        ((ParallelPlanImpl) nextCore).setContext(ctx);
      }
    }
  }

  @Override
  public void setAvailableAdvisors(final Set<RegisteredAdvisor> raSet) {
    super.setAvailableAdvisors(raSet);
    if (this.corePlans != null) {
      for (final ParallelPlan nextCore : this.corePlans) {
        ((ParallelPlanImpl) nextCore).setAvailableAdvisors(raSet);
      }
    }
  }

  public Object getPlanOptimizationTask() {
    return this.myPlanOptimizationTask;
  }

  public PEEvacuationPlan getTargetEvacuationPlan() {
    return this.evacPlan;
  }

  /**
   * Marks as stale the operations affected by the violations reported in the exception.
   * 
   * @param ipe
   * @param placement
   */
  public void setStaleOperations(final InvalidPlacementException ipe, final Placement placement) {
    // Marks operations in two passes: first against advice-element violations, then against the VE
    // sets of the structural violations. All five violation sets from the exception must be
    // non-null.
    final String METHOD = CLASSNAME + ".setStaleOperations";
    sLOGGER.info(METHOD + " ipe=" + ipe);

    final Set<PlacedVeViolation> placedViols = ipe.getPlacedViolations();
    final Set<UnplacedVeViolation> unplacedViols = ipe.getUnplacedViolations();
    final Set<NonEvacuatedVeViolation> nonEvacuatedPlacedViols = ipe.getNonEvacuatedViolations();
    final Set<HostCapacityViolation> capacityViols = ipe.getHostCapacityViolations();
    final Set<AdviceElement> aeViols = ipe.getViolatedAESet();

    final Set<VirtualEntityID> placedVEViolators = new HashSet<VirtualEntityID>();
    final Set<VirtualEntityID> unPlacedVEViolators = new HashSet<VirtualEntityID>();
    final Set<VirtualEntityID> nonEvacVEViolators = new HashSet<VirtualEntityID>();
    final Set<VirtualEntityID> capacityVEViolators = new HashSet<VirtualEntityID>();

    // Flattens each violation kind into the set of VE ids it involves.
    for (final PlacedVeViolation nextViol : placedViols) {
      placedVEViolators.addAll(nextViol.getVirtualEntityIDs());
    }
    for (final UnplacedVeViolation nextViol : unplacedViols) {
      unPlacedVEViolators.addAll(nextViol.getVirtualEntityIDs());
    }
    for (final NonEvacuatedVeViolation nextViol : nonEvacuatedPlacedViols) {
      nonEvacVEViolators.addAll(nextViol.getVirtualEntityIDs());
    }
    for (final HostCapacityViolation nextViol : capacityViols) {
      capacityVEViolators.addAll(nextViol.getVirtualEntityIDs());
    }

    // First pass. An operation on a frozen host is marked stale and skips its advice checks;
    // otherwise it is stale when an advice violation of a type relevant to its kind lists its VE.
    for (final Operation theOp : this.getOperations()) {

      PhysicalEntityID opPeId = null;
      VirtualEntityID opVeId = null;

      // Gathers the hosts named by every FROZEN_PE_AE violation.
      final Set<PhysicalEntityID> frozedHosts = new HashSet<PhysicalEntityID>();
      for (final AdviceElement nextAeViol : aeViols) {
        if (nextAeViol.getAdviceElementType().equals(AdviceElementType.FROZEN_PE_AE)) {
          frozedHosts.addAll(nextAeViol.getPhysicalEntityIDs());
        }
      }

      if (theOp instanceof UnplaceVEOperation) {
        opVeId = ((UnplaceVEOperation) theOp).getVEID();
        // Unplace and reallocate act where the VE is now, so the host comes from the current
        // placement.
        opPeId = placement.getVEPlacementElement(opVeId).getPEID();
        if (frozedHosts.contains(opPeId)) {
          ((BasicOperation) theOp).setStale();
          continue;
        }

        for (final AdviceElement nextAeViol : aeViols) {
          // Only a LOCKED_VE_AE violation naming the VE makes an unplace stale.
          if (nextAeViol.getAdviceElementType().equals(AdviceElementType.LOCKED_VE_AE)) {
            if (nextAeViol.getVirtualEntityIDs().contains(opVeId)) {
              ((BasicOperation) theOp).setStale();
              break;
            }
          }
        }
      }
      else if (theOp instanceof ReallocateVEOperation) {
        opVeId = ((ReallocateVEOperation) theOp).getVEID();
        opPeId = placement.getVEPlacementElement(opVeId).getPEID();
        if (frozedHosts.contains(opPeId)) {
          ((BasicOperation) theOp).setStale();
          continue;
        }

        for (final AdviceElement nextAeViol : aeViols) {
          // Reallocation is checked against residual-capacity and lock violations only.
          if (nextAeViol.getAdviceElementType().equals(AdviceElementType.RESIDUAL_CAPACITY_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.LOCKED_VE_AE)) {
            if (nextAeViol.getVirtualEntityIDs().contains(opVeId)) {
              ((BasicOperation) theOp).setStale();
              break;
            }
          }
        }
      }
      else if (theOp instanceof RelocateVEOperation) {
        opVeId = ((RelocateVEOperation) theOp).getVEID();
        // Relocation is judged by its target host, not by the host the VE leaves.
        opPeId = ((RelocateVEOperation) theOp).getTargetPEID();

        if (frozedHosts.contains(opPeId)) {
          ((BasicOperation) theOp).setStale();
          continue;
        }

        for (final AdviceElement nextAeViol : aeViols) {
          if (nextAeViol.getAdviceElementType().equals(AdviceElementType.RESIDUAL_CAPACITY_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.MAY_NOT_LOCATE_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.MAY_ONLY_LOCATE_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.MUST_COLLOCATE_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.MAY_NOT_COLLOCATE_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.LOCKED_VE_AE)) {
            if (nextAeViol.getVirtualEntityIDs().contains(opVeId)) {
              ((BasicOperation) theOp).setStale();
              break;
            }
          }
        }
      }
      else if (theOp instanceof UnEncapsulateVEOperation) {
        // nothing to do here!
      }
      else if (theOp instanceof PlaceVEOperation) {
        // A place is checked against its target host and the location and collocation advice
        // types, but not against LOCKED_VE_AE.
        opVeId = ((PlaceVEOperation) theOp).getVEID();
        opPeId = ((PlaceVEOperation) theOp).getTargetPEID();
        if (frozedHosts.contains(opPeId)) {
          ((BasicOperation) theOp).setStale();
          continue;
        }

        for (final AdviceElement nextAeViol : aeViols) {
          if (nextAeViol.getAdviceElementType().equals(AdviceElementType.RESIDUAL_CAPACITY_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.MAY_NOT_LOCATE_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.MAY_ONLY_LOCATE_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.MUST_COLLOCATE_AE)
              || nextAeViol.getAdviceElementType().equals(AdviceElementType.MAY_NOT_COLLOCATE_AE)) {
            if (nextAeViol.getVirtualEntityIDs().contains(opVeId)) {
              ((BasicOperation) theOp).setStale();
              break;
            }
          }
        }
      }
      else {
        sLOGGER.severe(CLASSNAME + " " + METHOD + " unknown operation type " + theOp);
      }
    }

    // Second pass. For example, a relocate of VE v that passed every advice check is still marked
    // stale here when a HostCapacityViolation lists v.
    for (final Operation theOp : this.getOperations()) {

      VirtualEntityID opVeId = null;

      // Unplace operations are never marked stale by this pass.
      if (theOp instanceof UnplaceVEOperation) {
        continue;
      }
      else if (theOp instanceof ReallocateVEOperation) {
        opVeId = ((ReallocateVEOperation) theOp).getVEID();
        if (capacityVEViolators.contains(opVeId)) {
          ((BasicOperation) theOp).setStale();
        }
      }
      else if (theOp instanceof RelocateVEOperation) {
        opVeId = ((RelocateVEOperation) theOp).getVEID();
        // Relocation is affected by unplaced, non-evacuated and capacity violators.
        if (unPlacedVEViolators.contains(opVeId) || nonEvacVEViolators.contains(opVeId) || capacityVEViolators.contains(opVeId)) {
          ((BasicOperation) theOp).setStale();
        }
      }
      else if (theOp instanceof UnEncapsulateVEOperation) {
        // nothing to do here!
      }
      else if (theOp instanceof PlaceVEOperation) {
        opVeId = ((PlaceVEOperation) theOp).getVEID();
        // Placement is affected by unplaced and capacity violators only.
        if (unPlacedVEViolators.contains(opVeId) || capacityVEViolators.contains(opVeId)) {
          ((BasicOperation) theOp).setStale();
        }
      }
      else {
        sLOGGER.severe(CLASSNAME + " " + METHOD + " unknown operation type " + theOp);
      }
    }
  }

  /**
   * Stores the evacuation plan here and in every current core at any depth.
   */
  public void setTargetEvacuationPlan(final PEEvacuationPlan evacPlan) {
    this.evacPlan = evacPlan;
    if (this.corePlans != null) {
      for (final ParallelPlan nextCore : this.corePlans) {
        ((ParallelPlanImpl) nextCore).setTargetEvacuationPlan(evacPlan);
      }
    }
  }

  /**
   * Stores the environment here and in every current core at any depth.
   */
  public void setValidationEnvironment(final Environment env) {
    this.validationEnvironment = env;
    if (this.corePlans != null) {
      for (final ParallelPlan nextCore : this.corePlans) {
        ((ParallelPlanImpl) nextCore).setValidationEnvironment(env);
      }
    }
  }

  public Environment getValidationEnvironment() {
    return this.validationEnvironment;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.avsm.planning.iface.ParallelPlan#isAContainedCorePlan(com.ibm.avsm.planning.iface.ParallelPlan)
   */
  @Override
  public boolean isAContainedCorePlan(final ParallelPlan containingPlan) {
    // Returns true when containingPlan is this plan or nests it at any depth. For example, if R
    // has core A and A has core B, B.isAContainedCorePlan(R) checks R, then A, then B, and returns
    // true. A null argument gives false.
    if (containingPlan == null) {
      return false;
    }
    if (containingPlan == this) {
      return true;
    }
    for (final ParallelPlan nextCore : containingPlan.getCorePlans()) {
      if (this.isAContainedCorePlan(nextCore)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Package-private; called by the full constructor on each of its direct cores.
   */
  void setAncestor(final ParallelPlanImpl ancestor) {
    this.myAncestor = ancestor;
  }

  ParallelPlanImpl getAncestor() {
    return this.myAncestor;
  }

  @Override
  public void setFullParallelism(final boolean isFullyParallel) {
    this.fullyParallel = isFullyParallel;
  }

  public boolean isFullyParallel() {
    return this.fullyParallel;
  }

  /**
   * True when the whole nested plan has at most one RelocateVEOperation; other operation types are
   * ignored. For example, two relocations give false, while zero or one give true.
   */
  public boolean isFinal() {
    final Set<Operation> theOps = this.getOperations();
    boolean first = true;
    for (final Operation nextOp : theOps) {
      if (nextOp instanceof RelocateVEOperation) {
        if (first) {
          first = false;
        }
        else {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Any failure while reaching the job property, such as a missing context part or a value that is
   * not an Integer, is wrapped in a RuntimeException, logged and rethrown, so construction fails.
   */
  private void setInstanceNumber(final Context planContext) {
    final String METHOD = "setInstanceNumber";
    try {
      this.instanceNumber = (Integer) planContext.getJobContext().getJob().getProperty(IJob.Property.INSTANCE_NUMBER);
    }
    catch (Exception e) {
      RuntimeException thrown = new RuntimeException(e);
      sLOGGER.throwing(CLASSNAME, METHOD, thrown);
      throw thrown;
    }
  }

  /**
   * @return the instanceNumber
   */
  public Integer getInstanceNumber() {
    return this.instanceNumber;
  }
}
