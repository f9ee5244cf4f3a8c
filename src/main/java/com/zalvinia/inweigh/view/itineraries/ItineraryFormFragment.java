/*
 * Runs the form for one flight leg of an itinerary: airline, flight number, class, departure and
 * arrival airports, travel date and time, ticket issuance date, and the passenger rows. Airport
 * and airline choices go out to SelectActivity under request codes 34, 35 and 36 and come back
 * through onActivityResult. Class, dates, times and passenger types come from choice dialogs and
 * date or time pickers. Ticket types are fetched through ItineraryWebService and delivered to
 * handleMessage, which resumes the pending ResultListener. The host activity is cast to
 * AddItineraryDetails for leg-state checks, next-leg updates and the report screen.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomScrollView;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.InputErrorWatcher;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.listeners.OnDrawableClickListener;
import com.zalvinia.inweigh.listeners.ResultListener;
import com.zalvinia.inweigh.model.Airline;
import com.zalvinia.inweigh.model.Airport;
import com.zalvinia.inweigh.model.ItineraryDraft;
import com.zalvinia.inweigh.model.TripPassenger;
import com.zalvinia.inweigh.model.TravelDetail;
import com.zalvinia.inweigh.service.ItineraryWebService;
import com.zalvinia.inweigh.view.InweighBaseFragment;
import com.zalvinia.inweigh.view.user.SelectActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Edits one leg of a shared ItineraryDraft: the TravelDetail at itineraryIndex and the itinerary-wide
 * passenger list. Every choice is written straight back into those objects, and restoreFormFields
 * reads them back, so stored values and stored error texts outlive this view.
 */
public class ItineraryFormFragment extends InweighBaseFragment implements Handler.Callback {

	private CustomScrollView scrollView;
	private TextInputLayout flightNameLayout;
	private TextInputLayout flightNoLayout;
	private TextInputLayout classLayout;
	private TextInputLayout travelFromLayout;
	private TextInputLayout travelToLayout;
	private TextInputLayout dateLayout;
	private TextInputLayout timeLayout;
	private TextInputLayout addPassengerLayout;
	private TextInputLayout ticketDateLayout;
	private TextInputLayout pnrLayout;
	private CustomEditText flightNameEdit;
	private CustomEditText flightNoEdit;
	private CustomEditText classEdit;
	private CustomEditText travelFromEdit;
	private CustomEditText travelToEdit;
	private CustomEditText dateEdit;
	private CustomEditText timeEdit;
	private CustomEditText addPassengerEdit;
	private CustomEditText ticketDateEdit;
	private CustomEditText pnrEdit;
	private CustomTextView reportTextView;
	/**
	 * Index into classOptions of the chosen class. -1 means no class is chosen; validateClass then
	 * fails and the class dialog preselects nothing.
	 */
	private int selectedClassIndex = -1;
	private int saveType = -1;
	private ArrayList<Airline> classOptions;
	/**
	 * Starts as the list passed to newInstance. It is cleared when a different airline is picked
	 * and replaced by the list that handleMessage receives, so an empty or null list means the
	 * types must be fetched again.
	 */
	private ArrayList<Airline> ticketTypes;
	private Airport selectedAirline;
	private Airport selectedDepartureAirport;
	private Airport selectedArrivalAirport;
	private LinearLayout roundTripTitleContainer;
	private LinearLayout onwardContainer;
	private LinearLayout returnContainer;
	private LinearLayout passengerContainer;
	/**
	 * Airport and airline ids are kept as strings, and an empty string means nothing is selected.
	 * Before an id goes into SelectActivity extras, an empty id becomes -1 and any other id is
	 * parsed with Integer.parseInt.
	 */
	private String departureAirportId = "";
	private String arrivalAirportId = "";
	private String airlineId = "";
	/**
	 * Suggestion ids of the chosen airports. Each is empty when nothing is chosen or when the
	 * chosen Airport had no suggestion id. One is sent as block_suggestion when the suggestion
	 * list is opened for the other end of the leg.
	 */
	private String departureSuggestionId = "";
	private String arrivalSuggestionId = "";
	private ItineraryDraft itinerary;
	private int itineraryIndex;
	// child index in the passenger container where the passenger rows begin
	private int basePassengerCount = 9;
	/**
	 * Child index where the next passenger row goes, so the number of rows is passengerCount -
	 * basePassengerCount. For example, two rows give 11.
	 */
	private int passengerCount = basePassengerCount;
	private ItineraryWebService apiClient;
	private String travelDate = "";
	private String airlineName = "";
	/**
	 * While a guard is false, focusing its field does not open SelectActivity. Code that only
	 * wants to move focus sets the guard false, calls requestFocus and sets it true again. This
	 * works because the focus listener reads the guard during the requestFocus call.
	 */
	private boolean departureFocusGuard = true;
	private boolean arrivalFocusGuard = true;
	private boolean airlineFocusGuard = true;
	/**
	 * Pending continuation for the ticket-type request. It is set by requestTicketTypes and called
	 * from handleMessage when the list arrives. It stays set afterwards, and the flying-type click
	 * also checks it before filling in a single None type directly.
	 */
	private ResultListener ticketTypeCallback;
	private int titleRes;
	/**
	 * journeyType, saveType and direction only select branches: which rows and fields are
	 * editable, and whether add-passenger and the report link are shown.
	 */
	private int journeyType = -1;
	private int direction = -1;

	/**
	 * Shared by the InputErrorWatchers of several fields and told apart by view id. Each case
	 * copies the field's text into the current TravelDetail and clears its stored error. The
	 * airline and airport cases only clear the error, because their values are stored in
	 * onActivityResult.
	 */
	private InputErrorWatcher.TextChangeListener inputWatcherListener = new InputErrorWatcher.TextChangeListener() {
		@Override
		public void onInput(View view, CharSequence s) {
			// Does nothing until the draft has at least one leg, because every case indexes
			// getTravelDetails() at itineraryIndex.
			if (itinerary != null && !itinerary.getTravelDetails().isEmpty()) {
				switch (view.getId()) {
					case R.id.etAirportName:
						flightNameLayout.setError(null);
						flightNameLayout.setErrorEnabled(false);
						// Focus moves back with the guard off, so the focus listener does not
						// relaunch the airline picker.
						airlineFocusGuard = false;
						flightNameEdit.requestFocus();
						airlineFocusGuard = true;
						itinerary.getTravelDetails().get(itineraryIndex).setAirlineError("");
						break;
					case R.id.etFlightNo:
						// The visible text is the prefix followed by the typed number. With prefix
						// "XY " and text "XY 123" the stored value is "123". When only the prefix
						// remains, the previous value is kept, but the prefix, the full text and
						// the cleared error are always written.
						if (!flightNoEdit.getText().toString().replace(((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix(), "").isEmpty()) {
							itinerary.getTravelDetails().get(itineraryIndex)
									.setFlightNumberValue(flightNoEdit.getText().toString()
											.replace(((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix(), ""));
						}
						itinerary.getTravelDetails().get(itineraryIndex).setFlightNoPrefix(((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix());
						itinerary.getTravelDetails().get(itineraryIndex).setFlightNumber(flightNoEdit.getText().toString());
						itinerary.getTravelDetails().get(itineraryIndex).setFlightNumberError("");
						break;
					case R.id.etTravelFrom:
						travelFromLayout.setError(null);
						travelFromLayout.setErrorEnabled(false);
						departureFocusGuard = false;
						travelFromEdit.requestFocus();
						departureFocusGuard = true;
						itinerary.getTravelDetails().get(itineraryIndex).setDepartureError("");
						break;
					case R.id.etTravelTo:
						travelToLayout.setError(null);
						travelToLayout.setErrorEnabled(false);
						arrivalFocusGuard = false;
						travelToEdit.requestFocus();
						arrivalFocusGuard = true;
						itinerary.getTravelDetails().get(itineraryIndex).setArrivalError("");
						break;
					case R.id.etDate:
						itinerary.getTravelDetails().get(itineraryIndex).setTravelDate(dateEdit.getText().toString());
						itinerary.getTravelDetails().get(itineraryIndex).setDateError("");
						break;
					case R.id.etTime:
						itinerary.getTravelDetails().get(itineraryIndex).setTime(timeEdit.getText().toString());
						itinerary.getTravelDetails().get(itineraryIndex).setTimeError("");
						break;
					case R.id.etTicketIssuanceDate:
						itinerary.getTravelDetails().get(itineraryIndex).setTicketIssuanceDate(ticketDateEdit.getText().toString());
						itinerary.getTravelDetails().get(itineraryIndex).setTicketDateError("");
						break;
					case R.id.etPnr:
						break;
				}
			}
		}
	};

	/**
	 * Records a class chosen by position. The field shows value, and the leg stores the id and
	 * name of classOptions at that index and loses its class error. index must be a valid position
	 * in classOptions.
	 */
	private void selectClass(int index, String value) {
		selectedClassIndex = index;
		classEdit.setText(value);
		itinerary.getTravelDetails().get(itineraryIndex).setClassCode(classOptions.get(selectedClassIndex).getId());
		itinerary.getTravelDetails().get(itineraryIndex).setClassName(classOptions.get(selectedClassIndex).getName());
		itinerary.getTravelDetails().get(itineraryIndex).setClassError("");
	}

	/**
	 * Routes taps on the form fields. Airline and airport fields open SelectActivity. Class, date,
	 * time and ticket-date fields open choice dialogs or pickers whose results land in the edit
	 * texts, and the text watchers then copy them into the TravelDetail.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.etFlightName:
					// Request code 36 sends the result to the airline branch of onActivityResult.
					// No block code or suggestion applies to airlines, so both are -1.
					startSelectActivity(airlineId.isEmpty() ? -1 : Integer.parseInt(airlineId), getString(R.string.str_airline_name), flightNameEdit.getText().toString(), SelectActivity.SelectType.AIRLINE, 36, -1, -1);
					break;
				case R.id.etClass:
					CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());
					// Labels follow classOptions order, so dialog position i maps straight to
					// classOptions index i in selectClass.
					final String[] labels = new String[classOptions.size()];
					for (int i = 0; i < classOptions.size(); i++) {
						labels[i] = classOptions.get(i).getName();
					}
					CommonUtils.getInstance().showChoiceDialog(getActivity(), getString(R.string.str_select_class), labels, selectedClassIndex,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									selectClass(i, labels[i]);
									dialogInterface.dismiss();
								}
							});
					break;
				case R.id.etTravelFrom:
					// When the draft carries airport suggestions, the deduplicated suggestion list
					// is shown; otherwise SelectActivity opens without a list. Both paths pass
					// arrivalAirportId, or -1 when it is empty, as the id and block_code extras.
					// Request code 34 routes the result to the departure branch.
					if ((itinerary.getAirportSuggestions() != null) && (!itinerary.getAirportSuggestions().isEmpty())) {
						startSelectActivity(arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
								getString(R.string.str_select_departure), travelFromEdit.getText().toString(),
								itinerary.getAirportSuggestions(), SelectActivity.SelectType.AIRPORT_SUGGESTIONS,
								34,
								arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
								arrivalSuggestionId.isEmpty() ? -1 : Integer.parseInt(arrivalSuggestionId));
					} else {
						startSelectActivity(arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
								getString(R.string.str_select_departure), travelFromEdit.getText().toString(),
								SelectActivity.SelectType.AIRPORT, 34,
								arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
								-1);
					}
					break;
				case R.id.etTravelTo:
					// Mirrors the departure case with the roles swapped. departureAirportId and
					// departureSuggestionId go in as id, block_code and block_suggestion, and
					// request code 35 routes the result to the arrival branch.
					if ((itinerary.getAirportSuggestions() != null) && (!itinerary.getAirportSuggestions().isEmpty())) {
						startSelectActivity(departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
								getString(R.string.str_select_arrival), travelToEdit.getText().toString(),
								itinerary.getAirportSuggestions(), SelectActivity.SelectType.AIRPORT_SUGGESTIONS,
								35,
								departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
								departureSuggestionId.isEmpty() ? -1 : Integer.parseInt(departureSuggestionId));
					} else {
						startSelectActivity(departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
								getString(R.string.str_select_arrival), travelToEdit.getText().toString(),
								SelectActivity.SelectType.AIRPORT, 35,
								departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
								-1);
					}
					break;
				case R.id.etDate:
					// The option list is used only when its first entry is longer than one
					// character; otherwise the date picker opens directly. Options are shown
					// converted from str_date_format to the dd MMM yyyy resource format. The
					// current text preselects the matching option, or -1 when none matches.
					if ((!itinerary.getTravelDateOptions().isEmpty()) && (itinerary.getTravelDateOptions().get(0).length() > 1) && !itinerary.getTravelDateOptions().get(0).isEmpty()) {
						CommonUtils.getInstance().showChoiceDialog(getActivity(), getString(R.string.str_select_travel_date),
								toDisplayStrings(itinerary.getTravelDateOptions(), getString(R.string.str_date_format), getString(R.string.str_date_format_dd_MMM_yyyy)),
								indexOfItem(itinerary.getTravelDateOptions(), dateEdit.getText().toString()),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										//noinspection ConstantConditions
										if (itinerary.getTravelDateOptions().get(i).equals(getString(R.string.str_others))) {
											showDatePicker(getString(R.string.str_select_travel_date), dateEdit, CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format)), 0L, true);
										} else {
											//noinspection ConstantConditions
											dateEdit.setText(itinerary.getTravelDateOptions().get(i));
										}
									}
								});
					} else {
						showDatePicker(getString(R.string.str_select_travel_date), dateEdit, CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format)), 0L, true);
					}
					break;
				case R.id.etTicketIssuanceDate:
					travelDate = dateEdit.getText().toString();
					if (CommonUtils.getInstance().isDateAfter(getActivity(), getString(R.string.str_date_format), dateEdit.getText().toString(), CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format)))) {
						travelDate = CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format));
					}
					// Uses the same option handling as the travel date. Here, though, picking
					// str_others opens a picker capped at today with no earliest date. The travel
					// date must be filled first; otherwise the travel-date error is shown and
					// focus moves to that field.
					if ((!itinerary.getTicketDateOptions().isEmpty()) && (itinerary.getTicketDateOptions().get(0).length() > 1) && !itinerary.getTicketDateOptions().get(0).isEmpty()) {
						CommonUtils.getInstance().showChoiceDialog(getActivity(), getString(R.string.select_ticket_issuance_date),
								toDisplayStrings(itinerary.getTicketDateOptions(), getString(R.string.str_date_format), getString(R.string.str_date_format_dd_MMM_yyyy)),
								indexOfItem(itinerary.getTicketDateOptions(), ticketDateEdit.getText().toString()),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										//noinspection ConstantConditions
										if (itinerary.getTicketDateOptions().get(i).equals(getString(R.string.str_others))) {
											try {
												if (!dateEdit.getText().toString().isEmpty()) {
													// After a date is set, focus moves to the last
													// passenger name row (child passengerCount - 1) and
													// the keyboard is toggled. getPassengerEditText
													// returns null when no row exists, which skips this
													// step.
													showDatePicker(getString(R.string.select_ticket_issuance_date), ticketDateEdit, "", new SimpleDateFormat(getString(R.string.str_date_format_dd_MMM_yyyy), Locale.ENGLISH).parse(CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format))).getTime(), false, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (getPassengerEditText(passengerCount - 1) != null) {
																getPassengerEditText(passengerCount - 1).requestFocus();
																CommonUtils.getInstance().toggleKeyboard(getActivity());
															}
														}
													});
												} else {
													dateLayout.setError(getString(R.string.enter_travel_date));
													dateEdit.requestFocus();
												}
											} catch (ParseException e) {
												e.printStackTrace();
											}
										} else {
											//noinspection ConstantConditions
											ticketDateEdit.setText(itinerary.getTicketDateOptions().get(i));
										}
									}
								});
					} else {
						try {
							showDatePicker(getString(R.string.str_select_ticket_issue_date), ticketDateEdit, "", new SimpleDateFormat(getString(R.string.str_date_format_dd_MMM_yyyy), Locale.ENGLISH).parse(CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format))).getTime(), false, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (getPassengerEditText(passengerCount - 1) != null && getPassengerEditText(passengerCount - 1) instanceof CustomEditText) {
										getPassengerEditText(passengerCount - 1).requestFocus();
										CommonUtils.getInstance().toggleKeyboard(getActivity());
									}
								}
							});
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					break;
				case R.id.etTime:
					// Time options are shown as stored, with no format conversion. The Others
					// entry and the direct path both open the time picker at an offset of 2 hours
					// when getDaysUntil reports the travel date as today, and at an offset of 0
					// otherwise.
					if ((!itinerary.getTimeOptions().isEmpty()) && (itinerary.getTimeOptions().get(0).length() > 1) && !itinerary.getTimeOptions().get(0).isEmpty()) {
						CommonUtils.getInstance().showChoiceDialog(getActivity(), getString(R.string.str_select_departure_time),
								toDisplayStrings(itinerary.getTimeOptions()), indexOfItem(itinerary.getTimeOptions(), timeEdit.getText().toString()),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										//noinspection ConstantConditions
										if (itinerary.getTimeOptions().get(i).equals(getString(R.string.str_others))) {
											showTimePicker(getString(R.string.str_select_departure_time), timeEdit,
													CommonUtils.getInstance().getTimeWithOffset(
															CommonUtils.getInstance().getDaysUntil(getActivity(),
																	getString(R.string.str_date_format),
																	dateEdit.getText().toString()) == 0 ? 2 : 0,
															0
													));
										} else {
											//noinspection ConstantConditions
											timeEdit.setText(itinerary.getTimeOptions().get(i));
										}
									}
								});
					} else {
						showTimePicker(getString(R.string.str_select_travel_time), timeEdit,
								CommonUtils.getInstance().getTimeWithOffset(
										CommonUtils.getInstance().getDaysUntil(getActivity(), getString(R.string.str_date_format), dateEdit.getText().toString()) == 0 ? 2 : 0,
										0
								));
					}
					break;
				case R.id.etAddPassenger:
					CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());
					// The TripPassenger must be added before its row. Setting the name inside
					// addPassengerRow fires the row's watcher, which indexes the passenger list by
					// row tag minus basePassengerCount.
					itinerary.getPassengers().add(new TripPassenger());
					addPassengerRow("", UserPreferences.getInstance().getUserName(), "", "");
					break;
				// The report link is visible only for saveType 2, as set at the end of
				// onViewCreated.
				case R.id.tvReport:
					if(getActivity() != null)
						((AddItineraryDetails)getActivity()).openReport();
					break;
			}
		}
	};

	/**
	 * Overload without a preset list, so SelectActivity gets no selectList extra.
	 */
	private void startSelectActivity(int id, String title, String query, Enum type, int result_type, int blockCode, int blockSuggestion) {
		startSelectActivity(id, title, query, null, type, result_type, blockCode, blockSuggestion);
	}

	/**
	 * Builds the SelectActivity intent. block_code is sent only for the two airport types, and
	 * block_suggestion only for suggestion lists. For a suggestion list, selectList holds the
	 * deduplicated copy and selectListSrc the full list. The result returns to onActivityResult
	 * under result_type.
	 */
	private void startSelectActivity(int id, String title, String query, ArrayList<Object> list,
									 Enum type, int result_type, int blockCode, int blockSuggestion) {
		Intent intent = new Intent(getActivity(), SelectActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		if (SelectActivity.SelectType.AIRPORT == type || SelectActivity.SelectType.AIRPORT_SUGGESTIONS == type) {
			intent.putExtra("block_code", blockCode);
		}
		if (SelectActivity.SelectType.AIRPORT_SUGGESTIONS == type) {
			intent.putExtra("block_suggestion", blockSuggestion);
		}
		if (list != null) {
			if (SelectActivity.SelectType.AIRPORT_SUGGESTIONS == type) {
				intent.putExtra("selectList", removeDuplicateAirports(list));
				intent.putExtra("selectListSrc", list);
			} else {
				intent.putExtra("selectList", list);
			}
		}
		intent.putExtra("query", query);
		startActivityForResult(intent, result_type);
	}

	/**
	 * Returns a shallow copy of list in which, for each primary Airport with a suggestion id,
	 * every non-primary Airport with the same numeric suggestion id is removed. For example,
	 * entries A (suggestion 5, primary), B (5, not primary) and C (6) give A and C. Entries that
	 * are not Airports, or have no suggestion id, are kept.
	 */
	private ArrayList<Object> removeDuplicateAirports(ArrayList<Object> list) {
		ArrayList<Object> newList = new ArrayList<>();
		// clone keeps the caller's list unchanged, because that list is also sent whole as
		// selectListSrc.
		ArrayList<Object> existingList = (ArrayList<Object>) list.clone();
		for (int i = 0; i < existingList.size(); i++) {
			if (existingList.get(i) instanceof Airport) {
				Airport airport = (Airport) existingList.get(i);
				if (airport.getSuggestionId() != null && !airport.getSuggestionId().isEmpty()) {
					int suggestionId = Integer.parseInt(airport.getSuggestionId());
					if (airport.isPrimary()) {
						for (int j = 0; j < existingList.size(); j++) {
							if (existingList.get(j) instanceof Airport && ((Airport) existingList.get(j)).getSuggestionId() != null && !((Airport) existingList.get(j)).getSuggestionId().isEmpty()) {
								if (suggestionId == Integer.parseInt(((Airport) existingList.get(j)).getSuggestionId()) && !((Airport) existingList.get(j)).isPrimary()) {
									existingList.remove(j);
									// Steps back so the element shifted into position j is checked
									// as well.
									j--;
								}
							}
						}
					}
				}
			}
		}
		return existingList;
	}

	//----------------------------------------
	// Constructor, Lifecycle and Initialization
	//----------------------------------------
	public static ItineraryFormFragment newInstance(int titleRes, ArrayList<Airline> classOptions,
													ArrayList<Airline> ticketTypes,
													ItineraryDraft itinerary, int itineraryIndex,
													int saveType, int journeyType, int direction) {
		// Values are kept in fields through initialize rather than in an arguments Bundle.
		// itinerary is held by reference, so edits made here change the caller's draft.
		ItineraryFormFragment fragment = new ItineraryFormFragment();
		fragment.initialize(titleRes, classOptions, ticketTypes, itinerary, itineraryIndex, saveType, journeyType, direction);
		return fragment;
	}

	private void initialize(int titleRes, ArrayList<Airline> classOptions, ArrayList<Airline> ticketTypes,
							ItineraryDraft itinerary, int itineraryIndex, int saveType,
							int journeyType, int direction) {
		this.itinerary = itinerary;
		this.itineraryIndex = itineraryIndex;
		this.classOptions = classOptions;
		this.ticketTypes = ticketTypes;
		this.saveType = saveType;
		this.journeyType = journeyType;
		this.direction = direction;
		this.titleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// trackScreenResource reads titleRes, so initialize must have run first, which newInstance
		// ensures.
		trackScreenResource(titleRes);
		apiClient = new ItineraryWebService(getActivity());
		// The Handler is created on the thread running onCreate, so ItineraryWebService replies
		// reach handleMessage on that thread's looper.
		apiClient.addHandler(new Handler(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_itinerary, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		scrollView = view.findViewById(R.id.svItinerary);
		reportTextView = view.findViewById(R.id.tvReport);
		flightNameLayout = view.findViewById(R.id.tlFlightName);
		flightNoLayout = view.findViewById(R.id.tlFlightNo);
		classLayout = view.findViewById(R.id.tlClass);
		travelFromLayout = view.findViewById(R.id.tlTravelFrom);
		travelToLayout = view.findViewById(R.id.tlTravelTo);
		dateLayout = view.findViewById(R.id.tlDate);
		timeLayout = view.findViewById(R.id.tlTime);
		addPassengerLayout = view.findViewById(R.id.tlAddPassenger);
		ticketDateLayout = view.findViewById(R.id.tlTicketIssuanceDate);
		pnrLayout = view.findViewById(R.id.tlPnr);

		flightNameEdit = view.findViewById(R.id.etFlightName);
		flightNoEdit = view.findViewById(R.id.etFlightNo);
		classEdit = view.findViewById(R.id.etClass);
		travelFromEdit = view.findViewById(R.id.etTravelFrom);
		travelToEdit = view.findViewById(R.id.etTravelTo);
		dateEdit = view.findViewById(R.id.etDate);
		timeEdit = view.findViewById(R.id.etTime);
		addPassengerEdit = view.findViewById(R.id.etAddPassenger);
		ticketDateEdit = view.findViewById(R.id.etTicketIssuanceDate);
		pnrEdit = view.findViewById(R.id.etPnr);

		roundTripTitleContainer = view.findViewById(R.id.llRoundTripTitleContainer);
		onwardContainer = view.findViewById(R.id.llOnWardContainer);
		returnContainer = view.findViewById(R.id.llReturnContainer);
		passengerContainer = view.findViewById(R.id.llAddItineraryContainer);

		// This watcher is attached before any restore, because restoreFormFields and the listeners
		// cast flightNoEdit.getTextWatcher() to InputErrorWatcher to read or set the prefix.
		flightNoEdit.addTextChangedListener(new InputErrorWatcher(flightNoLayout, inputWatcherListener));
		((InputErrorWatcher) flightNoEdit.getTextWatcher()).setPrefixEnabled(false);

		// Reset because a new view has no passenger rows, even if this instance already added rows
		// to an earlier view.
		passengerCount = basePassengerCount;

		// The onward/return title is shown only when journeyType and saveType are both 1.
		// Direction 0 enables the onward container; any other direction enables the return
		// container.
		if (journeyType == 1 && saveType == 1) {
			if (direction == 0) {
				onwardContainer.setEnabled(true);
				returnContainer.setEnabled(false);
			} else {
				onwardContainer.setEnabled(false);
				returnContainer.setEnabled(true);
			}
			roundTripTitleContainer.setVisibility(View.VISIBLE);
		} else {
			roundTripTitleContainer.setVisibility(View.GONE);
		}

		// Chooses how to fill the form. restoreFormFields also sets every leg field and stored
		// error, while the plain loops only add rows from itinerary.getPassengers() and leave the
		// leg fields empty.
		if (saveType == 1) {
			if (journeyType == 1) {
				addPassengerEdit.setVisibility(View.GONE);
				// The first clause is true only for direction 0 and itineraryIndex 0. That leg, or
				// any leg that isPassengersComplete rejects, is restored in full. Other legs get
				// just the passenger rows when hasLegData is false.
				if (!(((direction == 0 && itineraryIndex != 0) || direction != 0)) || !((AddItineraryDetails) getActivity()).isPassengersComplete(itineraryIndex, itinerary)) {
					restoreFormFields();
				} else {
					if (!((AddItineraryDetails) getActivity()).hasLegData(itineraryIndex, itinerary))
						for (TripPassenger passenger : itinerary.getPassengers()) {
							if (passenger != null)
								addPassengerRow(passenger.getPassengerId(), passenger.getName(), passenger.getTypeId(), passenger.getTypeName());
						}
					else {
						restoreFormFields();
					}
				}
			} else if (itineraryIndex == 0) {
				// For the first leg of other journeys with saveType 1, a fresh form gets one row
				// with the user's name. Focus then goes to the departure field without opening its
				// picker.
				addPassengerEdit.setVisibility(View.VISIBLE);
				if (!((AddItineraryDetails) getActivity()).hasLegData(itineraryIndex, itinerary)) {
					addPassengerRow("", UserPreferences.getInstance().getUserName(), "", "");
					departureFocusGuard = false;
					travelFromEdit.requestFocus();
					departureFocusGuard = true;
				} else {
					restoreFormFields();
				}
			} else {
				addPassengerEdit.setVisibility(View.GONE);
				if (!((AddItineraryDetails) getActivity()).hasLegData(itineraryIndex, itinerary)) {
					for (TripPassenger passenger : itinerary.getPassengers()) {
						if (passenger != null)
							addPassengerRow(passenger.getPassengerId(), passenger.getName(), passenger.getTypeId(), passenger.getTypeName());
					}
				} else {
					restoreFormFields();
				}
			}
		} else if (journeyType == 1) {
			restoreFormFields();
			addPassengerEdit.setVisibility(View.GONE);
		} else {
			restoreFormFields();
		}

		// The ticket date is locked on every leg after the first for journey type 2. For journey
		// type 1 it is locked everywhere except direction 0, leg 0. addPassengerRow locks
		// passenger rows under the same test.
		if (itineraryIndex != 0 && journeyType == 2 ||
				journeyType == 1 &&
						(((direction == 0 && itineraryIndex != 0) || direction != 0))) {
			ticketDateEdit.setEnabled(false);
		}

		// A blank ticket date defaults to today in the dd MMM yyyy resource format. The date
		// watcher is not attached yet, so the leg is updated directly here.
		if (ticketDateEdit.getText().toString().isEmpty()) {
			ticketDateEdit.setText(CommonUtils.getInstance().getTodayFormatted(getActivity(), getActivity().getString(R.string.str_date_format_dd_MMM_yyyy)));
			itinerary.getTravelDetails().get(itineraryIndex).setTicketIssuanceDate(ticketDateEdit.getText().toString());
			itinerary.getTravelDetails().get(itineraryIndex).setTicketDateError("");
		}
		// When no class is shown, the option named Economy is selected. The loop does not stop at
		// a match, so with several matches the last one wins; with none, the index stays -1.
		if (classEdit.getText().toString().isEmpty()) {
			for (int i = 0; i < classOptions.size(); i++) {
				if (classOptions.get(i).getName().equals("Economy")) {
					selectClass(i, classOptions.get(i).getName());
				}
			}
		}

		// These text watchers are attached only after restoreFormFields has set the field text.
		// Otherwise restoring the text would clear, through inputWatcherListener, the errors that
		// restoreFormFields copies back from the leg.
		travelFromEdit.addTextChangedListener(new InputErrorWatcher(travelFromLayout, inputWatcherListener));
		dateEdit.setOnClickListener(clickListener);
		ticketDateEdit.setOnClickListener(clickListener);
		timeEdit.setOnClickListener(clickListener);
		addPassengerEdit.setOnClickListener(clickListener);
		classEdit.setOnClickListener(clickListener);
		travelFromEdit.setOnClickListener(clickListener);
		travelToEdit.setOnClickListener(clickListener);
		flightNameEdit.setOnClickListener(clickListener);
		reportTextView.setOnClickListener(clickListener);

		onwardContainer.setOnClickListener(clickListener);
		returnContainer.setOnClickListener(clickListener);

		// classEdit and flightNameEdit get watchers without a listener, so their text is not
		// copied into the leg. Their values enter the leg only through selectClass and the airline
		// result.
		classEdit.addTextChangedListener(new InputErrorWatcher(classLayout));
		flightNameEdit.addTextChangedListener(new InputErrorWatcher(flightNameLayout));
		dateEdit.addTextChangedListener(new InputErrorWatcher(dateLayout, inputWatcherListener));
		pnrEdit.addTextChangedListener(new InputErrorWatcher(pnrLayout, inputWatcherListener));
		timeEdit.addTextChangedListener(new InputErrorWatcher(timeLayout, inputWatcherListener));
		ticketDateEdit.addTextChangedListener(new InputErrorWatcher(ticketDateLayout, inputWatcherListener));

		travelToEdit.addTextChangedListener(new InputErrorWatcher(travelToLayout, inputWatcherListener));
		// Focusing the departure field with the guard on hides the keyboard and opens the same
		// picker as a tap. Losing focus with no departure id shows the departure error on the
		// layout only; the leg's stored error is left as it was.
		travelFromEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus && departureFocusGuard) {
					if (itinerary != null) {
						CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());
						if ((itinerary.getAirportSuggestions() != null) && (!itinerary.getAirportSuggestions().isEmpty())) {
							startSelectActivity(arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
									getString(R.string.str_select_departure), travelFromEdit.getText().toString(),
									itinerary.getAirportSuggestions(), SelectActivity.SelectType.AIRPORT_SUGGESTIONS,
									34,
									arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
									arrivalSuggestionId.isEmpty() ? -1 : Integer.parseInt(arrivalSuggestionId));
						} else {
							startSelectActivity(arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
									getString(R.string.str_select_departure), travelFromEdit.getText().toString(),
									SelectActivity.SelectType.AIRPORT, 34,
									arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
									-1);
						}
					}
				}
				if (!hasFocus && departureAirportId.isEmpty()) {
					travelFromLayout.setError(getString(R.string.select_departure_place));
					travelFromLayout.setErrorEnabled(true);
				}
			}
		});

		// Works like the departure listener with the ids swapped and request code 35.
		travelToEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus && arrivalFocusGuard) {
					if (itinerary != null) {
						CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());
						if ((itinerary.getAirportSuggestions() != null) && (!itinerary.getAirportSuggestions().isEmpty())) {
							startSelectActivity(departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
									getString(R.string.str_select_arrival), travelToEdit.getText().toString(),
									itinerary.getAirportSuggestions(), SelectActivity.SelectType.AIRPORT_SUGGESTIONS,
									35,
									departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
									departureSuggestionId.isEmpty() ? -1 : Integer.parseInt(departureSuggestionId));
						} else {
							startSelectActivity(departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
									getString(R.string.str_select_arrival), travelToEdit.getText().toString(),
									SelectActivity.SelectType.AIRPORT, 35,
									departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
									-1);
						}
					}
				}
				if (!hasFocus && arrivalAirportId.isEmpty()) {
					travelToLayout.setError(getString(R.string.select_arrival_place));
					travelToLayout.setErrorEnabled(true);
				}
			}
		});

		// Works like the airport listeners with request code 36. The error on losing focus depends
		// only on airlineId.
		flightNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus && airlineFocusGuard) {
					CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());
					startSelectActivity(airlineId.isEmpty() ? -1 : Integer.parseInt(airlineId),
							getString(R.string.str_airline_name), flightNameEdit.getText().toString(),
							SelectActivity.SelectType.AIRLINE, 36,
							-1, -1);
				}
				if (!hasFocus && airlineId.isEmpty()) {
					flightNameLayout.setError(getString(R.string.select_airline_name));
					flightNameLayout.setErrorEnabled(true);
				}
			}
		});

		// Tapping the field's drawable drops the local departure selection, its ids and the shown
		// text.
		travelFromEdit.setOnDrawableClickListener(new OnDrawableClickListener() {
			@Override
			public void onDrawableClick(final View target, final DrawableSide which) {
				selectedDepartureAirport = null;
				departureAirportId = "";
				departureSuggestionId = "";
				travelFromEdit.setText("");
			}
		});

		travelToEdit.setOnDrawableClickListener(new OnDrawableClickListener() {
			@Override
			public void onDrawableClick(final View target, final DrawableSide which) {
				selectedArrivalAirport = null;
				arrivalAirportId = "";
				arrivalSuggestionId = "";
				travelToEdit.setText("");
			}
		});

		// The report link is shown only when saveType is 2.
		if(saveType == 2)
			reportTextView.setVisibility(View.VISIBLE);
		else
			reportTextView.setVisibility(View.GONE);
	}

	/**
	 * Clears the selected flag on every Airport in the draft's suggestion list and skips other
	 * entries. It runs before a reset reopens the suggestion picker.
	 */
	private void deselectAllAirports() {
		for (int i = 0; i < itinerary.getAirportSuggestions().size(); i++) {
			if (itinerary.getAirportSuggestions().get(i) instanceof Airport) {
				((Airport) itinerary.getAirportSuggestions().get(i)).setSelected(false);
			}
		}
	}

	/**
	 * Each row's tag is its child index, and tag - basePassengerCount is its index in
	 * itinerary.getPassengers(). A TripPassenger must already exist at that index. For example, the
	 * first row is tagged 9 and edits passenger 0. An empty name falls back to the user's name.
	 * Passenger and type ids are kept as view tags.
	 */
	private void addPassengerRow(String id, String name, String typeId, String typeName) {
		final View row = LayoutInflater.from(getActivity()).inflate(R.layout.extra_add_passenger_layout,
				null, false);
		final TextInputLayout tlName = row.findViewById(R.id.tlPassengerName);
		final CustomEditText etName = row.findViewById(R.id.etPassengerName);
		final TextInputLayout tlFlyingType = row.findViewById(R.id.tlFlyingType);
		final CustomEditText etFlyingType = row.findViewById(R.id.etFlyingType);
		// The tag is set before the name below, because setting the name fires the watcher, which
		// finds its passenger by this tag.
		row.setTag(passengerCount);
		etName.addTextChangedListener(new InputErrorWatcher(tlName, new InputErrorWatcher.TextChangeListener() {
			@Override
			public void onInput(View view, CharSequence charSequence) {
				itinerary.getPassengers().get((int) row.getTag() - basePassengerCount).setName(charSequence.toString());
			}
		}));
		etFlyingType.addTextChangedListener(new InputErrorWatcher(tlFlyingType));
		etName.setText(name.isEmpty() ? UserPreferences.getInstance().getUserName() : name);
		if (!etName.getText().toString().isEmpty()) {
			etName.setSelection(etName.getText().toString().length());
		}
		if (id != null && !id.isEmpty()) {
			etName.setTag(id);
		}
		etFlyingType.setText(typeName);
		if (!etFlyingType.getText().toString().isEmpty()) {
			etFlyingType.setSelection(etFlyingType.getText().toString().length());
		}
		if (typeId != null && !typeId.isEmpty()) {
			etFlyingType.setTag(typeId);
		}

		// Picking a passenger type needs an airline and a non-empty flight-number prefix, because
		// the prefix is sent as airline_code when types are fetched. Without them, the airline
		// error is shown and focus moves to the airline field without opening its picker.
		etFlyingType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!airlineId.isEmpty() && !((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix().isEmpty()) {
					// A null or empty type list triggers a fetch. handleMessage then calls
					// onFinished, which opens the picker, or onResult with a single None type,
					// which fills in that name.
					if (ticketTypes == null || ticketTypes.isEmpty()) {
						requestTicketTypes(new ResultListener() {
							@Override
							public void onFinished() {
								showTypePicker(etFlyingType, row);
							}

							@Override
							public void onResult(String message) {
								etFlyingType.setText(message);
							}
						});
					} else if (ticketTypeCallback != null && (!ticketTypes.isEmpty() && ticketTypes.get(0).getName().equals("None"))) {
						// A cached list whose first entry is None is filled in directly, but only
						// once a fetch has set ticketTypeCallback.
						etFlyingType.setText(ticketTypes.get(0).getName());
					} else {
						CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());
						showTypePicker(etFlyingType, row);
					}
				} else {
					flightNameLayout.setError(getString(R.string.select_airline_name));
					airlineFocusGuard = false;
					flightNameEdit.requestFocus();
					airlineFocusGuard = true;
				}
			}
		});

		// Removes this row unless it is the only one. Tags from this row onward are shifted down
		// by one before the view is removed. For rows tagged 9, 10 and 11 with passengerCount 12,
		// removing tag 10 retags the child at 11 to 10, drops passenger 1 and leaves
		// passengerCount at 11.
		etFlyingType.setOnDrawableClickListener(new OnDrawableClickListener() {
			@Override
			public void onDrawableClick(View target, DrawableSide which) {
				if (passengerCount != (basePassengerCount + 1)) {
					int i = (int) row.getTag();
					int rowIndex = i;
					for (; i < passengerCount; i++) {
						passengerContainer.getChildAt(i).setTag(i - 1);
					}
					itinerary.getPassengers().remove(rowIndex - basePassengerCount);
					passengerContainer.removeView(row);
					passengerCount--;
				} else {
					CommonUtils.getInstance().showErrorDialog(getActivity(), getString(R.string.require_one_passenger));
				}
			}
		});

		// Locked rows can be neither edited nor removed, so the removal listener is cleared as
		// well as both fields being disabled.
		if (itineraryIndex != 0 && journeyType == 2 ||
				journeyType == 1 &&
						(((direction == 0 && itineraryIndex != 0) || direction != 0))) {
			etName.setEnabled(false);
			etFlyingType.setEnabled(false);
			etFlyingType.setOnDrawableClickListener(null);
		}
		// Inserted at passengerCount so the rows stay after the container's first
		// basePassengerCount children, in tag order.
		passengerContainer.addView(row, passengerCount);
		passengerCount++;
	}

	/**
	 * Starts the ticket-type fetch as request 9, sending the device params, the user id and the
	 * current flight-number prefix. Replies are handled in handleMessage, where message 10 carries
	 * the type list.
	 */
	private void requestTicketTypes(ResultListener callback) {
		ticketTypeCallback = callback;
		CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());
		HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(getActivity());
		params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
		params.put("airline_code", ((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix());
		apiClient.sendRequest(9, params, null);
	}

	/**
	 * Preselects the type whose id equals the field's tag, which holds the chosen type id, or
	 * preselects none. Choosing a type writes its id to the tag and its id and name to the
	 * passenger at row tag minus basePassengerCount.
	 */
	private void showTypePicker(final CustomEditText editText, final View row) {
		final String[] labels = new String[ticketTypes.size()];
		int selected = -1;
		for (int index = 0; index < ticketTypes.size(); index++) {
			labels[index] = ticketTypes.get(index).getName();
			if (editText.getTag() != null && !String.valueOf(editText.getTag()).isEmpty() && String.valueOf(editText.getTag()).equals(ticketTypes.get(index).getId())) {
				selected = index;
			}
		}
		CommonUtils.getInstance().showChoiceDialog(getActivity(), getString(R.string.str_select_type), labels, selected,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						editText.setTag(ticketTypes.get(i).getId());
						editText.setText(labels[i]);
						//noinspection ConstantConditions
						itinerary.getPassengers().get((((int) row.getTag())) - basePassengerCount).setTypeId(ticketTypes.get(i).getId());
						itinerary.getPassengers().get((((int) row.getTag())) - basePassengerCount).setTypeName(ticketTypes.get(i).getName());
						dialogInterface.dismiss();
					}
				});
	}

	/**
	 * Overload that runs no listener after the date is set.
	 */
	private void showDatePicker(String title, final CustomEditText editText, String earliestDate, long latestDate, final boolean updateTime) {
		showDatePicker(title, editText, earliestDate, latestDate, updateTime, null);
	}

	/**
	 * Opens a DatePickerDialog at the date in editText, read in the dd MMM yyyy resource format.
	 * When that text is empty or fails to parse, the dialog opens at today.
	 */
	private void showDatePicker(String title, final CustomEditText editText, String earliestDate, long latestDate, final boolean updateTime, final DialogInterface.OnClickListener listener) {
		CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());

		Calendar calendar = Calendar.getInstance();
		calendar.get(Calendar.YEAR);
		calendar.get(Calendar.MONTH);
		calendar.get(Calendar.DAY_OF_MONTH);
		int year;
		int month;
		int day;
		try {
			year = Integer.parseInt(CommonUtils.getInstance().getYear(getActivity(), editText.getText().toString(), getString(R.string.str_date_format_dd_MMM_yyyy)));
			// DatePickerDialog months start at 0, so the parsed MM value is lowered by one; 07
			// becomes 6.
			month = Integer.parseInt(CommonUtils.getInstance().formatMonth(getActivity(), editText.getText().toString(), getString(R.string.str_date_format_dd_MMM_yyyy), "MM")) - 1;
			day = Integer.parseInt(CommonUtils.getInstance().getDayOfMonth(getActivity(), editText.getText().toString(), getString(R.string.str_date_format_dd_MMM_yyyy)));
		} catch (Exception ignored) {
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (editText != null) {
					// The chosen date is built as day/month/year with month + 1, then converted
					// from str_date_format to the dd MMM yyyy format shown in the field. Day 5
					// with month index 6 gives 05/07 followed by the four-digit year.
					editText.setText(
							CommonUtils.getInstance().convertDateFormat(
									String.format("%02d/%02d/%04d", day, month + 1, year),
									getString(R.string.str_date_format),
									getString(R.string.str_date_format_dd_MMM_yyyy)
							)
					);
					// With updateTime, a date that getDaysUntil reports as today sets the time to
					// getTimeWithOffset(2, 0). Any other date sets 00:00, but only when the time
					// field is still empty.
					if (updateTime) {
						if (CommonUtils.getInstance().getDaysUntil(getActivity(), getString(R.string.str_date_format), editText.getText().toString()) == 0) {
							timeEdit.setText(CommonUtils.getInstance().getTimeWithOffset(2, 0));
						} else {
							if (timeEdit.getText().toString().isEmpty()) {
								timeEdit.setText("00:00");
							}
						}
					}
				}
				// The listener runs whether or not editText was set, with a null dialog and -1.
				if (listener != null) {
					listener.onClick(null, -1);
				}
			}
		}, year, month, day);
		// earliestDate is parsed in the dd MMM yyyy format, then formatted and parsed again so the
		// minimum falls at the start of that day. An empty string or a failed parse leaves no
		// minimum.
		if (!earliestDate.isEmpty()) {
			long timeMilli = 0;
			DateFormat format = new SimpleDateFormat(getString(R.string.str_date_format_dd_MMM_yyyy), Locale.ENGLISH);
			try {
				Date date = format.parse(earliestDate);
				timeMilli = format.parse(format.format(date)).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (timeMilli != 0) {
				dialog.getDatePicker().setMinDate(timeMilli);
			}
		}
		// latestDate is in epoch milliseconds, and 0 means no maximum.
		if (latestDate != 0) {
			dialog.getDatePicker().setMaxDate(latestDate);
		}
		dialog.setTitle(title);
		dialog.show();
	}

	/**
	 * Opens a 24-hour TimePickerDialog at selectedTime when it splits into exactly two numbers at
	 * the colon. Otherwise, or when parsing fails, it opens at the current hour and minute.
	 */
	private void showTimePicker(String title, final CustomEditText editText, String selectedTime) {
		CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());

		int hour;
		int minute;

		Calendar calendar = Calendar.getInstance();

		try {
			if (selectedTime != null && !selectedTime.isEmpty() && selectedTime.split(":").length == 2) {
				String[] arrTime = selectedTime.split(":");
				hour = Integer.parseInt(arrTime[0]);
				minute = Integer.parseInt(arrTime[1]);
			} else {
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
			}
		} catch (Exception ignored) {
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
		}

		TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Hour and minute are zero-padded, so 9 and 5 give 09:05.
				String time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);

				// When getDaysBetween finds zero days between the leg's stored travel date and
				// today, and isWithinTimeRange returns false for the chosen time against the
				// current time with a 2-hour, 0-minute offset, the field gets getTimeWithOffset(2,
				// 0) instead of the chosen time.
				editText.setText((CommonUtils.getInstance().getDaysBetween(getActivity(), getString(R.string.str_date_format), itinerary.getTravelDetails().get(itineraryIndex).getTravelDate(), CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format))) == 0
						&& !CommonUtils.getInstance().isWithinTimeRange("kk:mm", time, CommonUtils.getInstance().getCurrentTime(), 2, 0)) ? CommonUtils.getInstance().getTimeWithOffset(2, 0) : time);
			}
		}, hour, minute, true);
		dialog.setTitle(title);
		dialog.show();
	}

	/**
	 * Rebuilds the form from the draft in this order: add-passenger visibility, one row per
	 * non-null passenger, each leg field, then the stored errors. Fields that are still empty
	 * request focus in turn, and each later requestFocus wins. So the error checks at the end
	 * decide where focus lands, with departure, checked last, taking priority.
	 */
	private void restoreFormFields() {
		if (itinerary != null) {
			// For saveType 2 with any passenger, the add control is hidden. Otherwise the first
			// leg shows it unless hasLegData holds with direction 1, and later legs hide it.
			if ((saveType == 2) && (itinerary.getPassengers().size() >= 1)) {
				addPassengerEdit.setVisibility(View.GONE);
			} else {
				if ((((AddItineraryDetails) getActivity()).hasLegData(itineraryIndex, itinerary)) && itineraryIndex == 0 && direction == 1) {
					addPassengerEdit.setVisibility(View.GONE);
				} else if ((((AddItineraryDetails) getActivity()).hasLegData(itineraryIndex, itinerary)) && itineraryIndex == 0) {
					addPassengerEdit.setVisibility(View.VISIBLE);
				} else {
					if (itineraryIndex != 0) {
						addPassengerEdit.setVisibility(View.GONE);
					} else {
						addPassengerEdit.setVisibility(View.VISIBLE);
					}
				}
			}

			for (TripPassenger passenger : itinerary.getPassengers()) {
				if (passenger != null)
					addPassengerRow(passenger.getPassengerId(), passenger.getName(), passenger.getTypeId(), passenger.getTypeName());
			}

			// No row was added, because the list was empty or held only nulls. A passenger is
			// created only when the list is empty, and a default row with the user's name is
			// added.
			if (passengerCount == basePassengerCount) {
				if (itinerary.getPassengers().isEmpty()) {
					itinerary.getPassengers().add(new TripPassenger());
				}
				addPassengerRow("", UserPreferences.getInstance().getUserName(), "", "");
			}

			if (!itinerary.getTravelDetails().get(itineraryIndex).getTicketIssuanceDate().isEmpty()) {
				ticketDateEdit.setText(itinerary.getTravelDetails().get(itineraryIndex).getTicketIssuanceDate());
			} else {
				ticketDateEdit.requestFocus();
			}

			// A missing time is derived from the travel date. A date on or after today gets
			// getTimeWithOffset(2, 0) and an earlier date gets 00:00. Either value is also stored
			// in the leg, because the time watcher is not attached yet.
			if (!itinerary.getTravelDetails().get(itineraryIndex).getTimeValue().isEmpty()) {
				timeEdit.setText(itinerary.getTravelDetails().get(itineraryIndex).getTimeValue());
			} else if (!itinerary.getTravelDetails().get(itineraryIndex).getTravelDate().isEmpty() &&
					CommonUtils.getInstance().isDateOnOrAfter(getActivity(), getString(R.string.str_date_format), itinerary.getTravelDetails().get(itineraryIndex).getTravelDate(), CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format)))) {
				itinerary.getTravelDetails().get(itineraryIndex).setTime(CommonUtils.getInstance().getTimeWithOffset(2, 0));
				timeEdit.setText(itinerary.getTravelDetails().get(itineraryIndex).getTimeValue());
			} else if (!itinerary.getTravelDetails().get(itineraryIndex).getTravelDate().isEmpty()
					&& !CommonUtils.getInstance().isDateOnOrAfter(getActivity(), getString(R.string.str_date_format), itinerary.getTravelDetails().get(itineraryIndex).getTravelDate(), CommonUtils.getInstance().getTodayFormatted(getActivity(), getString(R.string.str_date_format)))) {
				itinerary.getTravelDetails().get(itineraryIndex).setTime("00:00");
				timeEdit.setText(itinerary.getTravelDetails().get(itineraryIndex).getTimeValue());
			} else {
				timeEdit.requestFocus();
			}
			if (!itinerary.getTravelDetails().get(itineraryIndex).getTravelDate().isEmpty()) {
				dateEdit.setText(itinerary.getTravelDetails().get(itineraryIndex).getTravelDate());
			} else {
				dateEdit.requestFocus();
			}
			// The stored class code is matched against classOptions by id. A match sets the text
			// and selectedClassIndex; no match leaves the index as it was and moves focus to the
			// field.
			if (containsOption(itinerary.getTravelDetails().get(itineraryIndex).getClassCode(), classOptions)) {
				Airline travelOption = findOption(itinerary.getTravelDetails().get(itineraryIndex).getClassCode(), classOptions);
				if (travelOption != null) {
					classEdit.setText(travelOption.getName());
					selectedClassIndex = indexOfOption(travelOption.getId(), classOptions);
				} else {
					classEdit.requestFocus();
				}
			} else {
				classEdit.requestFocus();
			}

			// The flight number is rebuilt from the stored prefix, trimmed and followed by one
			// space, and the stored suffix. Prefix XY and suffix 123 give "XY 123", with the
			// cursor placed at the end.
			if (!itinerary.getTravelDetails().get(itineraryIndex).getFlightNumber().isEmpty()) {
				if (flightNoEdit.getTextWatcher() instanceof InputErrorWatcher) {
					((InputErrorWatcher) flightNoEdit.getTextWatcher())
							.setPrefix(itinerary.getTravelDetails().get(itineraryIndex).getFlightNoPrefix().trim() + " ");
					flightNoEdit.setText(((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix()
							+ itinerary.getTravelDetails().get(itineraryIndex).getFlightNoSuffix());
					flightNoEdit.setSelection(flightNoEdit.getText().toString().length());
				}
			}
			// Restoring airlineId also lets the flying-type click in addPassengerRow proceed,
			// provided the flight-number prefix is non-empty.
			if (!itinerary.getTravelDetails().get(itineraryIndex).getAirlineId().isEmpty()) {
				airlineId = itinerary.getTravelDetails().get(itineraryIndex).getAirlineId();
				flightNameEdit.setText(itinerary.getTravelDetails().get(itineraryIndex).getAirlineName());
			} else {
				airlineFocusGuard = false;
				flightNameEdit.requestFocus();
				airlineFocusGuard = true;
			}

			// Each airport's id is restored with its name, because the validators check the ids
			// rather than the text.
			if (!itinerary.getTravelDetails().get(itineraryIndex).getArrivalName().isEmpty()) {
				travelToEdit.setText(itinerary.getTravelDetails().get(itineraryIndex).getArrivalName());
				arrivalAirportId = itinerary.getTravelDetails().get(itineraryIndex).getArrivalId();
			} else {
				arrivalFocusGuard = false;
				travelToEdit.requestFocus();
				arrivalFocusGuard = true;
			}

			if (!itinerary.getTravelDetails().get(itineraryIndex).getDepartureName().isEmpty()) {
				travelFromEdit.setText(itinerary.getTravelDetails().get(itineraryIndex).getDepartureName());
				departureAirportId = itinerary.getTravelDetails().get(itineraryIndex).getDepartureId();
			} else {
				departureFocusGuard = false;
				travelFromEdit.requestFocus();
				departureFocusGuard = true;
			}
			// Errors are re-shown from the leg's stored texts, so errors from an earlier
			// validation reappear after the view is rebuilt.
			if (!itinerary.getTravelDetails().get(itineraryIndex).getTicketDateError().isEmpty()) {
				ticketDateLayout.setError(itinerary.getTravelDetails().get(itineraryIndex).getTicketDateError());
				ticketDateEdit.requestFocus();
			}
			if (!itinerary.getTravelDetails().get(itineraryIndex).getDateError().isEmpty()) {
				dateLayout.setError(itinerary.getTravelDetails().get(itineraryIndex).getDateError());
				dateEdit.requestFocus();
			}
			if (!itinerary.getTravelDetails().get(itineraryIndex).getClassError().isEmpty()) {
				classLayout.setError(itinerary.getTravelDetails().get(itineraryIndex).getClassError());
				classEdit.requestFocus();
			}
			if (!itinerary.getTravelDetails().get(itineraryIndex).getAirlineError().isEmpty()) {
				flightNameLayout.setError(itinerary.getTravelDetails().get(itineraryIndex).getAirlineError());
				airlineFocusGuard = false;
				flightNameEdit.requestFocus();
				airlineFocusGuard = true;
			}
			if (!itinerary.getTravelDetails().get(itineraryIndex).getArrivalError().isEmpty()) {
				travelToLayout.setError(itinerary.getTravelDetails().get(itineraryIndex).getArrivalError());
				arrivalFocusGuard = false;
				travelToEdit.requestFocus();
				arrivalFocusGuard = true;
			}
			if (!itinerary.getTravelDetails().get(itineraryIndex).getDepartureError().isEmpty()) {
				travelFromLayout.setError(itinerary.getTravelDetails().get(itineraryIndex).getDepartureError());
				departureFocusGuard = false;
				travelFromEdit.requestFocus();
				departureFocusGuard = true;
			}
		}
	}

	/**
	 * Position of the first option whose id equals id, or -1 when none matches.
	 */
	private int indexOfOption(String id, List<Airline> options) {
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when any option has the given id.
	 */
	private boolean containsOption(String id, List<Airline> options) {
		for (Airline option : options) {
			if (option.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first option with the given id, or null.
	 */
	private Airline findOption(String id, List<Airline> options) {
		for (Airline option : options) {
			if (option.getId().equals(id)) {
				return option;
			}
		}
		return null;
	}

	/**
	 * True when at least one passenger row exists; otherwise it shows the enter_one_passenger
	 * dialog.
	 */
	private boolean hasPassengers() {
		if (passengerCount <= basePassengerCount) {
			CommonUtils.getInstance().showErrorDialog(getActivity(), getString(R.string.enter_one_passenger));
			return false;
		}
		return true;
	}

	private boolean validateAddPassenger() {
		return true;
	}

	/**
	 * An empty airlineId fails. The error is shown on the layout and stored in the leg, focus
	 * moves without opening the picker, and the form scrolls to the field.
	 */
	private boolean validateAirline() {
		if (airlineId.isEmpty()) {
			flightNameLayout.setError(getString(R.string.select_airline_name));
			itinerary.getTravelDetails().get(itineraryIndex).setAirlineError(getString(R.string.select_airline_name));
			airlineFocusGuard = false;
			flightNameEdit.requestFocus();
			airlineFocusGuard = true;
			scrollToView(flightNameLayout);
			return false;
		}
		return true;
	}

	private boolean validateFlightNumber() {
		flightNoEdit.getText().toString().replace(((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix(), "");
		return true;
	}

	/**
	 * Fails while no class index is set, storing the error in the leg so a rebuilt view shows it
	 * again.
	 */
	private boolean validateClass() {
		if (selectedClassIndex == -1) {
			classLayout.setError(getString(R.string.select_class));
			itinerary.getTravelDetails().get(itineraryIndex).setClassError(getString(R.string.select_class));
			classEdit.requestFocus();
			scrollToView(classLayout);
			return false;
		}
		return true;
	}

	/**
	 * departureFocusGuard is lowered first so the requestFocus calls below do not open the picker,
	 * and the failure paths raise it again. A departure id is required. A stored departure error,
	 * such as one set by validateArrival, also fails.
	 */
	private boolean validateDeparture() {
		departureFocusGuard = false;
		if (departureAirportId.isEmpty()) {
			travelFromLayout.setError(getString(R.string.select_departure_place));
			itinerary.getTravelDetails().get(itineraryIndex).setDepartureError(getString(R.string.select_departure_place));
			travelFromEdit.requestFocus();
			departureFocusGuard = true;
			scrollToView(travelFromLayout);
			return false;
		} else {
			if (!itinerary.getTravelDetails().get(itineraryIndex).getDepartureError().isEmpty()) {
				travelFromLayout.setError(itinerary.getTravelDetails().get(itineraryIndex).getDepartureError());
				travelFromEdit.requestFocus();
				departureFocusGuard = true;
				scrollToView(travelFromLayout);
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks, in order: an arrival is chosen; it differs from the departure; a later leg departs
	 * from the previous leg's arrival; the arrival differs from the first leg's departure; and no
	 * arrival error is stored. For example, on leg 1 whose previous leg arrives at id 12 while the
	 * departure is 15, the departure field gets msg_select_previous_airport.
	 */
	private boolean validateArrival() {
		arrivalFocusGuard = false;
		if (arrivalAirportId.isEmpty()) {
			travelToLayout.setError(getString(R.string.select_arrival_place));
			itinerary.getTravelDetails().get(itineraryIndex).setArrivalError(getString(R.string.select_arrival_place));
			travelToEdit.requestFocus();
			arrivalFocusGuard = true;
			scrollToView(travelToLayout);
			return false;
		}
		if (departureAirportId.equals(arrivalAirportId)) {
			travelToLayout.setError(getString(R.string.place_no_same));
			itinerary.getTravelDetails().get(itineraryIndex).setArrivalError(getString(R.string.place_no_same));
			travelToEdit.requestFocus();
			arrivalFocusGuard = true;
			scrollToView(travelToLayout);
			return false;
		}

		if (itineraryIndex > 0 && !departureAirportId.equals(itinerary.getTravelDetails().get(itineraryIndex - 1).getArrivalId())) {
			travelFromLayout.setError(getString(R.string.msg_select_previous_airport));
			itinerary.getTravelDetails().get(itineraryIndex).setDepartureError(getString(R.string.msg_select_previous_airport));
			departureFocusGuard = false;
			travelFromEdit.requestFocus();
			departureFocusGuard = true;
			arrivalFocusGuard = true;
			scrollToView(travelFromLayout);
			return false;
		}

		// For leg 0 this compares against the leg's own stored departure id.
		if (arrivalAirportId.equals(itinerary.getTravelDetails().get(0).getDepartureId())) {
			travelToLayout.setError(getString(R.string.msg_origin_must_not_be_same));
			itinerary.getTravelDetails().get(itineraryIndex).setArrivalError(getString(R.string.msg_origin_must_not_be_same));
			travelToEdit.requestFocus();
			arrivalFocusGuard = true;
			scrollToView(travelToLayout);
			return false;
		} else {
			if (!itinerary.getTravelDetails().get(itineraryIndex).getArrivalError().isEmpty()) {
				travelToLayout.setError(itinerary.getTravelDetails().get(itineraryIndex).getArrivalError());
				travelToEdit.requestFocus();
				arrivalFocusGuard = true;
				scrollToView(travelToLayout);
				return false;
			}
		}
		return true;
	}

	/**
	 * The date must be set. On legs after the first it must also pass isDateOnOrAfter against the
	 * previous leg's stored date, so a date on the same day passes.
	 */
	private boolean validateTravelDate() {
		if (itineraryIndex > 0) {
			CommonUtils.getInstance().getDaysBetween(getActivity(), getString(R.string.str_date_format), itinerary.getTravelDetails().get(itineraryIndex).getTravelDate(), itinerary.getTravelDetails().get(itineraryIndex - 1).getTravelDate());
		}
		if (dateEdit.getText().toString().isEmpty()) {
			dateLayout.setError(getString(R.string.enter_travel_date));
			itinerary.getTravelDetails().get(itineraryIndex).setDateError(getString(R.string.enter_travel_date));
			dateEdit.requestFocus();
			scrollToView(dateLayout);
			return false;
		}
		if (itineraryIndex > 0) {
			if (!CommonUtils.getInstance().isDateOnOrAfter(getActivity(), getString(R.string.str_date_format), itinerary.getTravelDetails().get(itineraryIndex).getTravelDate(), itinerary.getTravelDetails().get(itineraryIndex - 1).getTravelDate())) {
				dateLayout.setError(getString(R.string.err_select_previous_future_date));
				itinerary.getTravelDetails().get(itineraryIndex).setDateError(getString(R.string.err_select_previous_future_date));
				dateEdit.requestFocus();
				scrollToView(dateLayout);
				return false;
			}
		}
		return true;
	}

	/**
	 * Fails only for an empty ticket date, and stores the error in the leg.
	 */
	private boolean validateTicketDate() {
		if (ticketDateEdit.getText().toString().isEmpty()) {
			ticketDateLayout.setError(getString(R.string.select_ticket_issuance_date));
			itinerary.getTravelDetails().get(itineraryIndex).setTicketDateError(getString(R.string.select_ticket_issuance_date));
			ticketDateEdit.requestFocus();
			scrollToView(ticketDateLayout);
			return false;
		}
		return true;
	}

	private boolean validatePnr() {
		return true;
	}

	/**
	 * Checks every container child from basePassengerCount up to passengerCount; each row's first
	 * child is its name layout. Every empty name gets an error and the loop continues, so all
	 * empty rows are marked and the last one ends with focus.
	 */
	private boolean validatePassengerNames() {
		boolean isValid = true;
		for (int i = 0; i < passengerContainer.getChildCount(); i++) {
			if ((i >= basePassengerCount) && (i < passengerCount)) {
				if (passengerContainer.getChildAt(i) instanceof LinearLayout) {
					LinearLayout container = (LinearLayout) passengerContainer.getChildAt(i);
					TextInputLayout passengerNameLayout = (TextInputLayout) container.getChildAt(0);
					CustomEditText editText = (CustomEditText) (passengerNameLayout).getEditText();
					if (editText.getText().toString().isEmpty()) {
						passengerNameLayout.setError(getString(R.string.msg_enter_passenger_name));
						editText.requestFocus();
						scrollToView(passengerNameLayout);
						isValid = false;
					}
				}
			}
		}
		return isValid;
	}

	private boolean validateFlyingTypes() {
		if (passengerContainer != null) {
			for (int i = 0; i < passengerContainer.getChildCount(); i++) {
				if ((i >= basePassengerCount) && (i < passengerCount)) {
					if (passengerContainer.getChildAt(i) instanceof LinearLayout) {
						LinearLayout container = (LinearLayout) passengerContainer.getChildAt(i);
						TextInputLayout flyingTypeLayout = (TextInputLayout) container.getChildAt(1);
						CustomEditText editText = (CustomEditText) flyingTypeLayout.getEditText();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Name field of the row at the given container child index. Returns null outside the row range
	 * or when that child is not a LinearLayout.
	 */
	private CustomEditText getPassengerEditText(int index) {
		if ((index >= basePassengerCount) && (index < passengerCount)) {
			if (passengerContainer.getChildAt(index) instanceof LinearLayout) {
				LinearLayout container = (LinearLayout) passengerContainer.getChildAt(index);
				TextInputLayout nameLayout = (TextInputLayout) container.getChildAt(0);
				return (CustomEditText) nameLayout.getEditText();
			}
		}
		return null;
	}

	public String[] toDisplayStrings(ArrayList<?> list) {
		return toDisplayStrings(list, null, null);
	}

	/**
	 * Builds dialog labels. Airport entries give their names and String entries give themselves,
	 * each converted from sourceFormat to targetFormat when a target format is given. Entries of
	 * other types leave null in the array.
	 */
	public String[] toDisplayStrings(ArrayList<?> list, String sourceFormat, String targetFormat) {
		String[] array = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof Airport) {
				array[i] = (targetFormat != null && !targetFormat.isEmpty()) ? CommonUtils.getInstance().convertDateFormat(((Airport) list.get(i)).getName(), sourceFormat, targetFormat) : ((Airport) list.get(i)).getName();
			} else if (list.get(i) instanceof String) {
				//noinspection ConstantConditions
				array[i] = (targetFormat != null && !targetFormat.isEmpty()) ? CommonUtils.getInstance().convertDateFormat(((String) list.get(i)), sourceFormat, targetFormat) : ((String) list.get(i));
			}
		}
		return array;
	}

	/**
	 * First index whose Airport name, Airline name or string equals value, or -1 when none does.
	 */
	public int indexOfItem(ArrayList<?> list, String value) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof Airport) {
				if (value.equals(((Airport) list.get(i)).getName()))
					return i;
			} else if (list.get(i) instanceof Airline) {
				if (value.equals(((Airline) list.get(i)).getName()))
					return i;
			} else if (list.get(i) instanceof String) {
				if (value.equals(((String) list.get(i))))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Because == binds tighter than &&, the == chain is evaluated first and calls each of the
	 * eleven validators once. The && chain runs only when that chain yields true; it calls them
	 * again in order, stopping at the first false, and finally checks hasPassengers.
	 */
	public boolean validateAll() {
		return validateFlyingTypes() == validatePassengerNames() == validateTicketDate() == validatePnr()
				== validateTravelDate() == validateAddPassenger() == validateClass() ==
				validateFlightNumber() == validateAirline() == validateArrival() == validateDeparture() &&
				validateDeparture() && validateArrival() && validateAirline() && validateFlightNumber() &&
				validateClass() && validateAddPassenger() && validateTravelDate() && validatePnr() &&
				validateTicketDate() && validateFlyingTypes() && validatePassengerNames() && hasPassengers();
	}

	public int getItineraryIndex() {
		return itineraryIndex;
	}

	/**
	 * Scrolls so the layout's top, measured inside its parent, sits at the top of scrollView. The
	 * Handler post followed by the scrollView post runs this after the current focus and error
	 * changes.
	 */
	private void scrollToView(final TextInputLayout layout) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, layout.getTop());
					}
				});
			}
		});
	}

	/**
	 * Sets selected on every Airport in the suggestions whose numeric id equals id.
	 */
	private void markAirportSelected(int id) {
		for (int i = 0; i < itinerary.getAirportSuggestions().size(); i++) {
			if (itinerary.getAirportSuggestions().get(i) instanceof Airport &&
					(Integer.parseInt(((Airport) itinerary.getAirportSuggestions().get(i)).getId()) == id)) {
				((Airport) itinerary.getAirportSuggestions().get(i)).setSelected(true);
			}
		}
	}

	//----------------------------------------
	// Callbacks and Handlers
	//----------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code is handled only for RESULT_OK with extras, so a cancelled picker
		// changes nothing.
		switch (requestCode) {
			case 34:
				if ((resultCode == Activity.RESULT_OK) && (data.getExtras() != null)) {
					// A reset extra of 132 clears the selected flags and reopens the suggestion
					// picker, storing nothing.
					if (data.hasExtra("reset") && data.getExtras().getInt("reset") == 132) {
						deselectAllAirports();
						startSelectActivity(arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
								getString(R.string.str_select_departure), travelFromEdit.getText().toString(),
								itinerary.getAirportSuggestions(), SelectActivity.SelectType.AIRPORT_SUGGESTIONS,
								34,
								arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
								arrivalSuggestionId.isEmpty() ? -1 : Integer.parseInt(arrivalSuggestionId));
						return;
					}
					// Any result whose name extra is not str_others carries the chosen Airport in
					// flightModel. Its ids are kept locally and, with the display name, in the
					// leg; the error is cleared on the layout and the leg; and the airport is
					// marked selected in the suggestions.
					if (!data.hasExtra("name") || !data.getExtras().getString("name").equals(getString(R.string.str_others))) {
						selectedDepartureAirport = (Airport) data.getExtras().getSerializable("flightModel");
						if (selectedDepartureAirport != null) {
							departureAirportId = selectedDepartureAirport.getId();
							departureSuggestionId = (selectedDepartureAirport.getSuggestionId() == null) ? "" : selectedDepartureAirport.getSuggestionId();

							itinerary.getTravelDetails().get(itineraryIndex).setDepartureId(selectedDepartureAirport.getId());
							itinerary.getTravelDetails().get(itineraryIndex).setDepartureName(selectedDepartureAirport.getDisplayName());
							itinerary.getTravelDetails().get(itineraryIndex).setDepartureError("");

							travelFromLayout.setError("");
							travelFromEdit.setText(selectedDepartureAirport.getDisplayName());
							// The host is told about the change through setNextLegOrigin, with 1 for
							// departure and 2 for arrival.
							markAirportSelected(Integer.parseInt(departureAirportId));
							((AddItineraryDetails) getActivity()).setNextLegOrigin(itineraryIndex, 1,
									Integer.parseInt(departureAirportId), selectedDepartureAirport.getDisplayName());
						}
					} else {
						// An Others entry switches from the suggestion list to the full airport
						// search.
						startSelectActivity(arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
								getString(R.string.str_select_departure), travelFromEdit.getText().toString(),
								SelectActivity.SelectType.AIRPORT, 34,
								arrivalAirportId.isEmpty() ? -1 : Integer.parseInt(arrivalAirportId),
								-1);
					}
				}
				break;
			case 35:
				if ((resultCode == Activity.RESULT_OK) && (data.getExtras() != null)) {
					if (data.hasExtra("reset") && data.getExtras().getInt("reset") == 132) {
						deselectAllAirports();
						startSelectActivity(departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
								getString(R.string.str_select_arrival), travelToEdit.getText().toString(),
								itinerary.getAirportSuggestions(), SelectActivity.SelectType.AIRPORT_SUGGESTIONS,
								35,
								departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
								departureSuggestionId.isEmpty() ? -1 : Integer.parseInt(departureSuggestionId));
						return;
					}
					// Unlike the departure branch, this Others test ignores case.
					if (!data.hasExtra("name")
							|| !data.getExtras().getString("name").equalsIgnoreCase(getString(R.string.str_others))) {
						selectedArrivalAirport = (Airport) data.getExtras().getSerializable("flightModel");
						if (selectedArrivalAirport != null) {
							arrivalAirportId = selectedArrivalAirport.getId();
							arrivalSuggestionId = (selectedArrivalAirport.getSuggestionId() == null) ? "" : selectedArrivalAirport.getSuggestionId();

							itinerary.getTravelDetails().get(itineraryIndex).setArrivalId(selectedArrivalAirport.getId());
							itinerary.getTravelDetails().get(itineraryIndex).setArrivalName(selectedArrivalAirport.getDisplayName());
							itinerary.getTravelDetails().get(itineraryIndex).setArrivalError("");

							travelToLayout.setError("");
							travelToEdit.setText(selectedArrivalAirport.getDisplayName());
							markAirportSelected(Integer.parseInt(arrivalAirportId));
							((AddItineraryDetails) getActivity()).setNextLegOrigin(itineraryIndex, 2, Integer.parseInt(arrivalAirportId),
									selectedArrivalAirport.getDisplayName());
						}
					} else {
						startSelectActivity(departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
								getString(R.string.str_select_arrival), travelToEdit.getText().toString(),
								SelectActivity.SelectType.AIRPORT, 35,
								departureAirportId.isEmpty() ? -1 : Integer.parseInt(departureAirportId),
								-1);
					}
				}
				break;
			case 36:
				if ((resultCode == Activity.RESULT_OK) && (data.getExtras() != null)) {
					// The airline result also arrives as an Airport in flightModel. Choosing the
					// airline that is already set changes nothing.
					selectedAirline = (Airport) data.getExtras().getSerializable("flightModel");
					if ((selectedAirline != null) && (!airlineId.equals(selectedAirline.getId()))) {
						airlineId = selectedAirline.getId();
						airlineName = selectedAirline.getDisplayName();

						itinerary.getTravelDetails().get(itineraryIndex).setAirlineId(selectedAirline.getId());
						itinerary.getTravelDetails().get(itineraryIndex).setAirlineName(selectedAirline.getName());
						itinerary.getTravelDetails().get(itineraryIndex).setFlightNoPrefix(airlineName);
						itinerary.getTravelDetails().get(itineraryIndex).setAirlineError("");

						flightNameLayout.setError("");
						flightNameEdit.setText(selectedAirline.getName());
						if (ticketTypes != null) {
							// Clearing the ticket types makes the next flying-type tap fetch the
							// types for the new airline.
							ticketTypes.clear();
						}
						// The flight-number prefix becomes the airline's display name, trimmed,
						// plus a space. The stored number, prefix and full text are then refreshed
						// the same way inputWatcherListener does it.
						if (flightNoEdit.getTextWatcher() instanceof InputErrorWatcher) {
							((InputErrorWatcher) flightNoEdit.getTextWatcher()).setPrefix(airlineName.trim() + " ");
						}
						flightNoEdit.setSelection(flightNoEdit.getText().toString().length());
						if (!flightNoEdit.getText().toString().replace(((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix(), "").isEmpty()) {
							itinerary.getTravelDetails().get(itineraryIndex)
									.setFlightNumberValue(flightNoEdit.getText().toString()
											.replace(((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix(), ""));
						}
						itinerary.getTravelDetails().get(itineraryIndex).setFlightNoPrefix(((InputErrorWatcher) flightNoEdit.getTextWatcher()).getPrefix());
						itinerary.getTravelDetails().get(itineraryIndex).setFlightNumber(flightNoEdit.getText().toString());
						itinerary.getTravelDetails().get(itineraryIndex).setFlightNumberError("");

						// The guard is off while the airline field takes focus, so the picker is
						// not reopened right after it returned.
						airlineFocusGuard = false;
						if(!flightNameEdit.getText().toString().isEmpty())
							flightNameEdit.setSelection(flightNameEdit.getText().toString().length());
						flightNameEdit.requestFocus();
						airlineFocusGuard = true;
					}
				}
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// When isAdded() is false the message is left unhandled.
		if (!isAdded()) {
			return false;
		}
		// Messages -1 and 11 carry an error text in obj, which is shown in a dialog.
		switch (msg.what) {
			case -1:
			case 11:
				showError(String.valueOf(msg.obj));
				break;
			case 10:
				// Message 10 replaces ticketTypes with the received list. A first entry named None
				// goes to onResult, so the field shows that name; any other non-empty list calls
				// onFinished, which opens the picker; an empty list calls neither.
				ticketTypes = (ArrayList<Airline>) msg.obj;
				if (ticketTypeCallback != null && (!ticketTypes.isEmpty() && !ticketTypes.get(0).getName().equals("None"))) {
					ticketTypeCallback.onFinished();
				} else if (ticketTypeCallback != null && (!ticketTypes.isEmpty() && ticketTypes.get(0).getName().equals("None"))) {
					ticketTypeCallback.onResult(ticketTypes.get(0).getName());
				}
				break;
		}
		// Returning true marks the message as handled, so the Handler does not process it further.
		return true;
	}

	private void showError(String message) {
		CommonUtils.getInstance().showErrorDialog(getActivity(), message);
	}
}
